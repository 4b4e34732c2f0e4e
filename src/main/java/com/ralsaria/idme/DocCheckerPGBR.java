/*
 * Scores one image pass for a passport, choosing probes by dc.docVersion: AO-05001 runs a red, a
 * blue and a dark probe, and every other version runs a dark and a blue probe. Each failure adds
 * one to the base check1 count and each outcome is stored under a GBR key. Both branches write
 * GBRdarkCheckOK and GBRblueCheckOK, so those keys exist for any version.
 */
package com.ralsaria.idme;

public class DocCheckerPGBR {
    static final String TAG = "DocCheckerPGBR";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        // docVersion must be non-null because equals is called on it.
        if (dc.docVersion.equals("AO-05001")) {
            dc.applyCoors(6.0, 0.2, 1.5, 1.0);
            if (!dc.findRedArea(dc.idme.mainImage, 10)) {
                dc.idme.debug("No redish pixels found at top middle (49)");
                numErrors++;
                dc.addToCheckResults("GBRReddishCheckOK", false);
            } else
                dc.addToCheckResults("GBRReddishCheckOK", true);
            
            dc.applyCoors(4.0, 0.2, 1.5, 1.0);
            if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
                dc.idme.debug("No blue area found left of red one (50)");
                numErrors++;
                dc.addToCheckResults("GBRblueCheckOK", false);
            } else
                dc.addToCheckResults("GBRblueCheckOK", true);
            
            dc.applyCoors(2.0, 0.2, 2.0, 0.9); // 'United Kingdom'
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around 'United Kingdom' (51)\"");
                numErrors++;
                dc.addToCheckResults("GBRdarkCheckOK", false);
            } else
                dc.addToCheckResults("GBRdarkCheckOK", true);
        }
        else {
            // This dark probe repeats the one in the AO-05001 branch with the same values, but
            // here it runs first, and the blue probe after it uses different applyCoors values.
            dc.applyCoors(2.0, 0.2, 2.0, 0.9); // 'United Kingdom'
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around 'United Kingdom' (51)");
                numErrors++;
                dc.addToCheckResults("GBRdarkCheckOK", false);
            } else
                dc.addToCheckResults("GBRdarkCheckOK", true);

            dc.applyCoors(2.0, 0.8, 2.0, 0.9); // 'PASSPORT'
            if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
                dc.idme.debug("No blue pixels found around 'PASSPORT' (52)");
                numErrors++;
                dc.addToCheckResults("GBRblueCheckOK", false);
            } else
                dc.addToCheckResults("GBRblueCheckOK", true);
        }

        if (dc.idme.dontBlock)
            return true;
        else {
            // For example, with AO-05001 a clean base pass and failed red and blue probes give 2
            // and return false.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
