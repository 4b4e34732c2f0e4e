/*
 * Scores one image pass for a passport type: a blue, a red and a dark probe each add one error to
 * the base check1 count on failure and record their outcome under an NL key. The total may be at
 * most one unless dontBlock is set.
 */
package com.ralsaria.idme;

public class DocCheckerPNLD {
    static final String TAG = "DocCheckerPNLD";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();

        dc.applyCoors(3.0, 0.3, 1.0, 1.0); // left of dutch crown, above NFC logo
        if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
            dc.idme.debug("No blue found at NFC sign (60)");
            numErrors++;
            dc.addToCheckResults("NLnfcCheckOK", false);
        } else
            dc.addToCheckResults("NLnfcCheckOK", true);
        dc.applyCoors(9.5, 0.2, 1.8, 1.0); // above NLD text
        if (!dc.findRedArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No reddish found at'Niederlanden' (61)");
            numErrors++;
            dc.addToCheckResults("NLredCheckOK", false);
        } else
            dc.addToCheckResults("NLredCheckOK", true);
        dc.applyCoors(9.5, 4.5, 2.0, 0.8); // around expiration date
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark pixels found around expiration date (62)");
            numErrors++;
            dc.addToCheckResults("NLdarkCheckOK", false);
        } else
            dc.addToCheckResults("NLdarkCheckOK", true);

        if (dc.idme.dontBlock)
            return true;
        else {
            // Example: a base count of 0 with only the red probe failing gives 1 and returns true;
            // a second failure anywhere gives 2 and returns false.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
    
}
