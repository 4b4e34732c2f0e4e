/*
 * Scores one image pass for a passport type, adding one error per failed probe to the base check1
 * count and recording each outcome under a CH key. Only the first probe reads idme.flashImage; the
 * others read idme.mainImage.
 */
package com.ralsaria.idme;

public class DocCheckerPCHE {
    static final String TAG = "DocCheckerPCHE";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        // Without a flash image this probe is skipped entirely: no error is counted and no
        // CHflashCrossCheckOK entry is written, so only three probes can fail.
        if (dc.idme.flashImage != null) {
            dc.applyCoors(2.7, 3.0, 1.8, 2.4);  // inside areas of passport cross
            if (!dc.findFlashSpot(dc.idme.flashImage, 170)) {
                dc.idme.debug("No shiny cross on portrait (23)");
                numErrors++;
                dc.addToCheckResults("CHflashCrossCheckOK", false);
            } else
                dc.addToCheckResults("CHflashCrossCheckOK", true);
        }
        dc.applyCoors(2.4, 0.4, 1.3, 1.5);  // just after passport
        if (!dc.findRedArea(dc.idme.mainImage, 40)) {
            dc.idme.debug("No redish found at top after 'Passport' (24)");
            numErrors++;
            dc.addToCheckResults("CHredCheckOK", false);
        } else
            dc.addToCheckResults("CHredCheckOK", true);

        dc.applyCoors(0.4, 0.4, 2.0, 1.5);  // upper left just above 'Passport'
        if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
            dc.idme.debug("No blueish found at 'Passport' in upper left");
            numErrors++;
            dc.addToCheckResults("CHblueCheckOK", false);
        } else
            dc.addToCheckResults("CHblueCheckOK", true);

        dc.applyCoors(7.9, 1.1, 1.6, 0.5);
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark pixels found around Passport Nr (26)");
            numErrors++;
            dc.addToCheckResults("CHdarkCheckOK", false);
        } else
            dc.addToCheckResults("CHdarkCheckOK", true);
        
        if (dc.idme.dontBlock)
            return true;
        else {
            // With a flash image four probes can fail, without it three; either way, two errors in
            // total, base ones included, reject the document.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
