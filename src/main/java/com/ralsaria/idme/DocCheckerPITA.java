/*
 * Scores one image pass for a passport type: a red, a yellow and a dark probe of idme.mainImage
 * each add one error to the base check1 count when they fail, and each outcome is recorded under
 * an ITA key.
 */
package com.ralsaria.idme;

public class DocCheckerPITA {
    static final String TAG = "DocCheckerPITA";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        dc.applyCoors(7.0, 2.5, 1.2, 1.2);  // area below portrait
        if (!dc.findRedArea(dc.idme.mainImage, 10)) {
            dc.idme.debug("No reddish found at center (63)");
            numErrors++;
            dc.addToCheckResults("ITAredCheckOK", false);
        } else
            dc.addToCheckResults("ITAredCheckOK", true);
        dc.applyCoors(9.5, 2.5, 1.2, 1.2);  // area right of portrait
        if (!dc.findYellowArea(dc.idme.mainImage, 30)) {
            dc.idme.debug("No greenish/yellow found right of center (64)");
            numErrors++;
            dc.addToCheckResults("ITAYellowCheckOK", false);
        } else
            dc.addToCheckResults("ITAYellowCheckOK", true);

        dc.applyCoors(8.8, 0.6, 2.1, 1.0);  // area left of doc NR
        if (!dc.findDarkArea(dc.idme.mainImage, 60)) {
            dc.idme.debug("No dark found at 'DocNumber' part of ID (65)");
            numErrors++;
            dc.addToCheckResults("ITAdarkCheckOK", false);
        } else
            dc.addToCheckResults("ITAdarkCheckOK", true);
        if (dc.idme.dontBlock)
            return true;
        else {
            // A base error plus any one failed probe makes 2, above the limit, so false is
            // returned unless dontBlock is set.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
