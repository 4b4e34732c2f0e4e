/*
 * Scores one image pass for a passport: a dark probe that every version runs comes first, then
 * dc.docVersion picks the rest, which is one more dark probe for AO-01001, or a blue and a dark
 * probe for other versions. Each failure adds one error to the base check1 count, and each outcome
 * goes under an IND key.
 */
package com.ralsaria.idme;

public class DocCheckerPIND {
    static final String TAG = "DocCheckerPIND";

    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        dc.applyCoors(9.7, 3.6, 2.0, 0.8);
        if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
            dc.idme.debug("No dark pixels found around date of birth Nr (55)");
            numErrors++;
            dc.addToCheckResults("INDdarkCheckOK", false);
        } else
            dc.addToCheckResults("INDdarkCheckOK", true);
        // Both branches record INDdarkCheck2OK with different applyCoors values, so the key exists
        // for any version; docVersion must be non-null for equals.
        if (dc.docVersion.equals("AO-01001")) {
            dc.applyCoors(5.5, 4.3, 2.0, 0.8); // place of birth Nr
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around place of birth Nr (54)");
                numErrors++;
                dc.addToCheckResults("INDdarkCheck2OK", false);
            } else
                dc.addToCheckResults("INDdarkCheck2OK", true);
        }
        else { // other versions
            dc.applyCoors(9.0, 2.8, 2.0, 2.0); // 2nd portrait
            if (!dc.findBlueArea(dc.idme.mainImage, 30)) {
                dc.idme.debug("No blueish found in duplicated portrait (53)");
                numErrors++;
                dc.addToCheckResults("INDblueCheckOK", false);
            } else
                dc.addToCheckResults("INDblueCheckOK", true);
            dc.applyCoors(4.4, 4.1, 2.0, 0.8); // place of birth Nr
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around place of birth Nr (54)");
                numErrors++;
                dc.addToCheckResults("INDdarkCheck2OK", false);
            } else
                dc.addToCheckResults("INDdarkCheck2OK", true);
        }
        if (dc.idme.dontBlock)
            return true;
        else {
            // AO-01001 can add at most two probe errors and other versions three; one error in
            // total, base ones included, still passes.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
