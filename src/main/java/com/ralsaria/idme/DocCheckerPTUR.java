/*
 * Scores one image pass for a passport type: a red probe and a dark probe of idme.mainImage each
 * add one error to the base check1 count when they fail and record their outcome under a TUR key.
 */
package com.ralsaria.idme;

public class DocCheckerPTUR {
    static final String TAG = "DocCheckerPTUR";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();

        dc.applyCoors(7.0, 2.5, 1.2, 1.2);  // below portrait
        if (!dc.findRedArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No reddish found at center (74)");
            numErrors++;
            dc.addToCheckResults("TURredCheckOK", false);
        } else
            dc.addToCheckResults("TURredCheckOK", true);

        dc.applyCoors(0.8, 0.5, 2.1, 0.8);  // above tur text
        if (!dc.findDarkArea(dc.idme.mainImage, 120)) {
            dc.idme.debug("No dark found at 'Pasaport' part  (75)");
            numErrors++;
            dc.addToCheckResults("TURAdarkCheckOK", false);
        } else
            dc.addToCheckResults("TURAdarkCheckOK", true);

        if (dc.idme.dontBlock)
            return true;
        else {
            // Both probes failing gives at least 2 and returns false; a single failure passes only
            // if the base count was 0.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
    
}
