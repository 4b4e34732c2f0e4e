/*
 * Scores one image pass for a passport type: four probes of idme.mainImage, two dark, one blue and
 * one yellow, each add one error to the base check1 count when they fail and record their outcome
 * under an FRA key. The two dark probes use different second arguments, 75 and 60, and separate
 * keys.
 */
package com.ralsaria.idme;

public class DocCheckerPFRA {
    static final String TAG = "DocCheckerPFRA";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        dc.applyCoors(8.5, 0.9, 1.5, 1.0);  // left of passport number
        if (!dc.findDarkArea(dc.idme.mainImage, 75)) {
            dc.idme.debug("No dark found at 'DocNumber' part (66)");
            numErrors++;
            dc.addToCheckResults("FRAdarkCheckOK", false);
        } else
            dc.addToCheckResults("FRAdarkCheckOK", true);

        dc.applyCoors(4.0, 0.2, 2.0, 0.6); // 'REPUBLIQUE'
        if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
            dc.idme.debug("No blue found at 'REPUBLIQUE' 67)");
            numErrors++;
            dc.addToCheckResults("FRAblueCheckOK", false);
        } else
            dc.addToCheckResults("FRAblueCheckOK", true);
        dc.applyCoors(6.8, 4.0, 1.2, 1.2);  // below center
        if (!dc.findYellowArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No yellow found below  center (68)");
            numErrors++;
            dc.addToCheckResults("FRAyellowCheckOK", false);
        } else
            dc.addToCheckResults("FRAyellowCheckOK", true);
        dc.applyCoors(4.0, 3.8, 1.5, 1.0);  // date of birth
        if (!dc.findDarkArea(dc.idme.mainImage, 60)) {
            dc.idme.debug("No dark found at date of birth (69)");
            numErrors++;
            dc.addToCheckResults("FRAdark2CheckOK", false);
        } else
            dc.addToCheckResults("FRAdark2CheckOK", true);
        if (dc.idme.dontBlock)
            return true;
        else {
            // With four probes, a base error plus one failed probe already reaches 2 and returns
            // false unless dontBlock is set.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
