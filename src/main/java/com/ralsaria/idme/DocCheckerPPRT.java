/*
 * Scores one image pass for a passport type: three probes, one blue and two dark, run for every
 * version and add one error each on failure, and a green probe runs only when docVersion is not
 * AO-04001. Each outcome is stored under a PRT key.
 */
package com.ralsaria.idme;

public class DocCheckerPPRT {
    static final String TAG = "DocCheckerPPRT";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();

        dc.applyCoors(11.5, 0.3, 1.0, 1.0); // NFC sign
        if (!dc.findBlueArea(dc.idme.mainImage, 4)) {
            dc.idme.debug("No blueish found at NFC sign (70)");
            numErrors++;
            dc.addToCheckResults("PRTnfcCheckOK", false);
        } else
            dc.addToCheckResults("PRTnfcCheckOK", true);

        dc.applyCoors(8.0, 1.1, 3.5, 0.8); // around portuguese Nr
        if (!dc.findDarkArea(dc.idme.mainImage, 60)) {
            dc.idme.debug("No dark found at 'DocNumber' part (72)");
            numErrors++;
            dc.addToCheckResults("PRTdarkCheckOK", false);
        } else
            dc.addToCheckResults("PRTdarkCheckOK", true);

        dc.applyCoors(3.8, 2.8, 1.5, 0.8); // around portuguese Nationality
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark found at 'nationality' part (73)");
            numErrors++;
            dc.addToCheckResults("PRTdark2CheckOK", false);
        } else
            dc.addToCheckResults("PRTdark2CheckOK", true);

        // docVersion must be non-null; for AO-04001 no PRTgreenCheckOK entry is written at all.
        if (!dc.docVersion.equals("AO-04001")) {
            // upper left
            dc.applyCoors(0.5, 0.1, 1.5, 1.0);
            if (!dc.findGreenArea(dc.idme.mainImage, 20, 20)) {
                dc.idme.debug("No green found at upper left (71)");
                // Two errors already exceed maxErrors, so a failed green probe on its own returns
                // false unless dontBlock is set, even with no other error.
                numErrors+=2; // counts as two errors
                dc.addToCheckResults("PRTgreenCheckOK", false);
            } else
                dc.addToCheckResults("PRTgreenCheckOK", true);
        }
        if (dc.idme.dontBlock)
            return true;
        else {
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
    
}
