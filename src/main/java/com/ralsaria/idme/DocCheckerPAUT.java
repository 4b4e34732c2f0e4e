/*
 * Scores one image pass for a passport type: four probes of idme.mainImage, one red, two dark and
 * one blue, each add one error to the base check1 count when they fail, and each outcome is stored
 * under its own AUT key. The document is rejected only when dontBlock is off and the total exceeds
 * one.
 */
package com.ralsaria.idme;

public class DocCheckerPAUT {
    static final String TAG = "DocCheckerPAUT";
    
    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        dc.applyCoors(0.3, 0.3, 1.2, 1.0); // (right) from eagle
        if (!dc.findRedArea(dc.idme.mainImage, 40)) {
            dc.idme.debug("No red found at eagle part (56)");
            numErrors++;
            dc.addToCheckResults("AUTeagleCheckOK", false);
        } else
            dc.addToCheckResults("AUTeagleCheckOK", true);
        dc.applyCoors(8.0, 0.9, 2.0, 0.8);  // left of holografic sticker
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark pixels found around doc Nr (57)");
            numErrors++;
            dc.addToCheckResults("AUTdarkCheckOK", false);
        } else
            dc.addToCheckResults("AUTdarkCheckOK", true);
        dc.applyCoors(4.4, 2.7, 2.0, 0.8);  // around first name
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark pixels found around first name (58)");
            numErrors++;
            dc.addToCheckResults("AUTdark2CheckOK", false);
        } else
            dc.addToCheckResults("AUTdark2CheckOK", true);
        dc.applyCoors(4.4, 2.4, 1.5, 0.8);  // above first name
        if (!dc.findBlueArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No blueish pixels found above first name (59)");
            numErrors++;
            dc.addToCheckResults("AUTblueCheckOK", false);
        } else
            dc.addToCheckResults("AUTblueCheckOK", true);
        if (dc.idme.dontBlock)
            return true;
        else {
            // For example, a clean base pass with failing red and blue probes gives 2 and returns
            // false; a base error plus one failed probe also gives 2.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
