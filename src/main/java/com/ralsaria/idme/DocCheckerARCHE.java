/*
 * Scores images with the ARCHE prefix by adding the shared flash test from DocChecker to three
 * probes for red, blue and dark pixels, each in its own box set by applyCoors just before the
 * scan. Each probe records a flag in CheckResults and adds one error when it fails. A check passes
 * with at most one error, or always when dontBlock is set, and check2 uses other boxes and a
 * looser dark level.
 */
package com.ralsaria.idme;

public class DocCheckerARCHE {
    static final String TAG = "DocCheckerARCHE";

    public static Boolean check1(DocChecker me) {
        int errors = 0;
        Boolean redOK, blueOK, darkOK;

        // Starts from the flash result, which is 0 or 1, and 0 under dontBlock.
        errors = me.check1();

        me.applyCoors(0.5, 1.5, 1.0, 1.0);
        redOK = me.findRedArea(me.idme.mainImage, 40);
        if (!redOK) {
            me.idme.debug("No red found at the left of ID (76)");
            errors++;
            me.addToCheckResults("CHredCheckOK", false);
        } else {
            me.addToCheckResults("CHredCheckOK", true);
        }

        me.applyCoors(2.5, 2.0, 1.0, 1.0);
        blueOK = me.findBlueArea(me.idme.mainImage, 20);
        if (!blueOK) {
            me.idme.debug("No blueish found at center part of ID (77)");
            errors++;
            me.addToCheckResults("CHblueCheckOK", false);
        } else {
            me.addToCheckResults("CHblueCheckOK", true);
        }

        me.applyCoors(2.5, 0.6, 2.0, 0.8);
        darkOK = me.findDarkArea(me.idme.mainImage, 50);
        if (!darkOK) {
            me.idme.debug("No dark pixels found around date of birth part of ID (78)");
            errors++;
            me.addToCheckResults("CHdarkCheckOK", false);
        } else {
            me.addToCheckResults("CHdarkCheckOK", true);
        }


        // Example: a missing flash spot plus missing red gives 2 errors and fails, while any
        // single miss still passes.
        return me.idme.dontBlock ? true : errors <= 1;
    }

    public static Boolean check2(DocChecker me) {
        int errors = 0;
        Boolean redOK, blueOK, darkOK;

        errors = me.check2();

        me.applyCoors(0.2, 0.5, 1.0, 1.0);
        redOK = me.findRedArea(me.idme.mainImage, 40);
        if (!redOK) {
            me.idme.debug("No red found at the left of ID (76)");
            errors++;
            me.addToCheckResults("CHredCheckOK", false);
        } else {
            me.addToCheckResults("CHredCheckOK", true);
        }

        me.applyCoors(2.8, 3.8, 1.0, 1.0);
        blueOK = me.findBlueArea(me.idme.mainImage, 20);
        if (!blueOK) {
            me.idme.debug("No blueish found at center part of ID (77)");
            errors++;
            me.addToCheckResults("CHblueCheckOK", false);
        } else {
            me.addToCheckResults("CHblueCheckOK", true);
        }

        // Level 70 accepts lighter pixels as dark than the 50 used in check1.
        me.applyCoors(3.0, 0.0, 2.0, 0.8);
        darkOK = me.findDarkArea(me.idme.mainImage, 70);
        if (!darkOK) {
            me.idme.debug("No dark pixels found around title part of ID (78)");
            errors++;
            me.addToCheckResults("CHdarkCheckOK", false);
        } else {
            me.addToCheckResults("CHdarkCheckOK", true);
        }


        return me.idme.dontBlock ? true : errors <= 1;
    }
}
