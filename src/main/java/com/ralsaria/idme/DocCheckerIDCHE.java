/*
 * Scores images with the IDCHE prefix: the shared flash test runs first, then probes for a flash
 * reflection and for red, blue and dark pixels in boxes given in centimetres. Missing red adds two
 * errors and every other miss adds one. A check passes with at most one error, so missing red
 * alone always fails unless dontBlock is set.
 */
package com.ralsaria.idme;

public class DocCheckerIDCHE {
    static final String TAG = "DocCheckerIDCHE";

    public static Boolean check1(DocChecker me) {
        int errors = 0;
        Boolean horizOK, redOK, blueOK, darkOK;

        errors += me.check1();

        // Without a flash image both flash tests are skipped and count as no error.
        if (me.idme.flashImage != null) {
            me.applyCoors(5.2, 1.5, 3.0, 1.3);
            // Uses the same box as the red probe below, with level 200, lower than the 220 of the
            // centre test.
            horizOK = me.findFlashSpot(me.idme.flashImage, 200);
            if (!horizOK) {
                me.idme.debug("No bright horizontal lines along red cross part of ID (15)");
                errors++;
                me.addToCheckResults("CHflashRedcrossCheckOK", false);
            } else {
                me.addToCheckResults("CHflashRedcrossCheckOK", true);
            }
        }

        me.applyCoors(5.2, 1.5, 3.0, 1.3);
        redOK = me.findRedArea(me.idme.mainImage, 40);
        if (!redOK) {
            me.idme.debug("No red found at red cross part of ID (16)");
            // Weight 2: even with every other probe passing, errors reaches 2 and the check fails.
            errors =  errors + 2;
            me.addToCheckResults("CHredcrossCheckOK", false);
        } else {
            me.addToCheckResults("CHredcrossCheckOK", true);
        }

        me.applyCoors(4.0, 0.8, 1.5, 1.2);
        blueOK = me.findBlueArea(me.idme.mainImage, 30);
        if (!blueOK) {
            me.idme.debug("No blueish found at 'Switzerland blue' part of ID (17)");
            errors++;
            me.addToCheckResults("CHblueCheckOK", false);
        } else {
            me.addToCheckResults("CHblueCheckOK", true);
        }

        me.applyCoors(0.5, 0.8, 2.0, 0.8);
        darkOK = me.findDarkArea(me.idme.mainImage, 50);
        if (!darkOK) {
            me.idme.debug("No dark pixels found around place of origin part of ID (18)");
            errors++;
            me.addToCheckResults("CHdarkCheckOK", false);
        } else {
            me.addToCheckResults("CHdarkCheckOK", true);
        }

        // Example: a missing flash centre plus missing blue gives 2 and fails, while missing blue
        // alone gives 1 and passes.
        return me.idme.dontBlock ? true : errors <= 1;
    }

    public static Boolean check2(DocChecker me) {
        int errors = 0;
        Boolean  darkOK, redOK;

        errors += me.check2();

        // Near the top-left corner, the margin widens this box to roughly (0.34, 0.24) to (1.66,
        // 1.56) cm before it is converted to pixels.
        me.applyCoors(0.45, 0.35, 1.1, 1.1);
        redOK = me.findRedArea(me.idme.mainImage, 40);
        if (!redOK) {
            me.idme.debug("No red found at red cross part of ID (20)");
            errors = errors + 2;
            me.addToCheckResults("CH2redCheckOK", false);
        } else {
            me.addToCheckResults("CH2redCheckOK", true);
        }

        me.applyCoors(3.2, 2.6, 2.0, 0.6);
        darkOK = me.findDarkArea(me.idme.mainImage, 50);
        if (!darkOK) {
            me.idme.debug("No dark pixels found around family name on ID (21)");
            errors++;
            me.addToCheckResults("CH2darkCheckOK", false);
        } else {
            me.addToCheckResults("CH2darkCheckOK", true);
        }

        // With the flash test and two probes, missing red alone or any two single misses make the
        // check fail.
        return me.idme.dontBlock ? true : errors <= 1;
    }
}
