/*
 * Scores two image passes of an ID card type: check1 and check2 each start from the error count of
 * the matching base pass on dc, add one for each failed colour or darkness probe of
 * idme.mainImage, and record every outcome under its own key via addToCheckResults. An applyCoors
 * call with four values comes before each probe. check2 calls increaseContrast on the main image
 * before its probes, so both of its probes see the image after that call.
 */
package com.ralsaria.idme;

public class DocCheckerIDD {
    static final String TAG = "DocCheckerIDD";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        dc.applyCoors(7.2, 2.2, 1.2, 0.6); // icon right from portrait
        if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
            dc.idme.debug("No blue found at special icon of ID (43)");
            numErrors++;
            dc.addToCheckResults("DEblueCheckOK", false);
        } else
            dc.addToCheckResults("DEblueCheckOK", true);

        dc.applyCoors(7.2, 2.2, 0.8, 0.6); // icon right of portrait
        if (!dc.findGreenArea(dc.idme.mainImage, 35, 15)) {
            dc.idme.debug("No green found at special icon of ID (44)");
            numErrors++;
            dc.addToCheckResults("DEgreenCheckOK", false);
        } else
            dc.addToCheckResults("DEgreenCheckOK", true);

        dc.applyCoors(3.8, 0.3, 2.5, 1.2); // country name or address
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark found at address of ID (45)");
            numErrors++;
            dc.addToCheckResults("DEdarkCheckOK", false);
        } else
            dc.addToCheckResults("DEdarkCheckOK", true);

        // allow for one error on this document type
        if (dc.idme.dontBlock)
            return true;
        else {
            // Example: with a base count of 0, failing blue and dark probes give 2, which is above
            // the limit, so false is returned; any single error passes.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
    
    public static Boolean check2(DocChecker dc) {
        int numErrors = dc.check2();
        IDme idme = dc.idme;
        
        // raise the contrast of the main image before the colour checks
        ImageUtils.increaseContrast(idme.mainImage, idme.mainImageWidth, idme.mainImageHeight, 
                idme.mainImageHeight / 10, idme.mainImageHeight / 4);
        
        // The contrast call above gets height/10 and height/4 by integer division, e.g. 100 and
        // 250 for a 1000-pixel-high image.
        dc.applyCoors(6.0, 0.3, 2.1, 1.0);  // upper text around codechunk
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark found at 'DocNumber' part of ID (46)");
            numErrors++;
            dc.addToCheckResults("DEdarkCheckOK", false);
        } else
            dc.addToCheckResults("DEdarkCheckOK", true);
        dc.applyCoors(5.8, 1.1, 1.2, 1.0); 
        if (!dc.findRedArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No redish found below 'DocNumber' part of ID (47)");
            numErrors++;
            dc.addToCheckResults("DEreddishCheckOK", false);
        } else
            dc.addToCheckResults("DEreddishCheckOK", true);
        
        if (dc.idme.dontBlock)
            return true;
        else {
            // Only two probes run here, so after a clean base pass the document is rejected only
            // when both fail.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
    
}
