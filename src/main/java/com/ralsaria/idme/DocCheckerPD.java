/*
 * Scores one image pass for a passport, choosing its probes by dc.docVersion: the AO-04001 version
 * gets four probes and every other version three. Each failure adds one error to the base check1
 * count, and each outcome is stored under a DE key. Both branches write DEdarkCheckOK, so that key
 * is present whichever version is seen.
 */
package com.ralsaria.idme;

public class DocCheckerPD {
    static final String TAG = "DocCheckerPD";
    
    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
        // docVersion must not be null, since equals is called on it; any other string takes the
        // else branch.
        if (dc.docVersion.equals("AO-04001")) {
            dc.applyCoors(0.45, 0.4, 0.9, 0.9);  // around eagle
            // This probe fails only when both colours are missing. Because && short-circuits,
            // findGreenArea runs only after findBlueArea has returned false, so a blue hit alone
            // passes.
            if (!dc.findBlueArea(dc.idme.mainImage, 10) && !dc.findGreenArea(dc.idme.mainImage, 10, 20)) { 
                dc.idme.debug("No blue or bluegreen eagle found at top left' (35)");
                numErrors++;
                dc.addToCheckResults("DEEagleCheckOK", false);
            } else
                dc.addToCheckResults("DEEagleCheckOK", true);
            dc.applyCoors(11.0, 4.0, 1.0, 0.8);  // 'D'-symbol right after portrait
            if (!dc.findBlueGreenArea(dc.idme.mainImage, 10)) {
                dc.idme.debug("No bluegreen 'D' found at middle right' (37)");
                numErrors++;
                dc.addToCheckResults("DEDCheckOK", false);
            } else
                dc.addToCheckResults("DEDCheckOK", true);
            dc.applyCoors(9.0, 0.4, 1.8, 0.9);  // upper right after 'Reisepass'
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around 'Reisepass' (36)");
                numErrors++;
                dc.addToCheckResults("DEdarkCheckOK", false);
            } else
                dc.addToCheckResults("DEdarkCheckOK", true);
            dc.applyCoors(6.5, 2.5, 1.8, 1.0);  // upper center
            if (!dc.findRedArea(dc.idme.mainImage, 10)) {
                dc.idme.debug("No redish pixels found around upper center (38)");
                numErrors++;
                dc.addToCheckResults("DEReddishCheckOK", false);
            } else
                dc.addToCheckResults("DEReddishCheckOK", true);
            
        } else {
            // Versions other than AO-04001 run their dark probe with different applyCoors values
            // and add a yellow probe, and they write DEReddish2CheckOK instead of
            // DEReddishCheckOK.
            dc.applyCoors(8.0, 0.65, 2.2, 0.8);  // upper center, left of passport NR
            if (!dc.findDarkArea(dc.idme.mainImage, 50)) {
                dc.idme.debug("No dark pixels found around passport number (42)");
                numErrors++;
                dc.addToCheckResults("DEdarkCheckOK", false);
            } else
                dc.addToCheckResults("DEdarkCheckOK", true);
            dc.applyCoors(7.5, 3.5, 1.8, 1.8);  // below center
            if (!dc.findRedArea(dc.idme.mainImage, 10)) {
                dc.idme.debug("No redish pixels found below center (40)");
                numErrors++;
                dc.addToCheckResults("DEReddish2CheckOK", false);
            } else
                dc.addToCheckResults("DEReddish2CheckOK", true);
            dc.applyCoors(7.0, 1.5, 1.2, 1.2);  // above center
            if (!dc.findYellowArea(dc.idme.mainImage, 30)) {
                dc.idme.debug("No yellow pixels found above center (41)");
                numErrors++;
                dc.addToCheckResults("DEYellowCheckOK", false);
            } else
                dc.addToCheckResults("DEYellowCheckOK", true);
        }
        
        if (dc.idme.dontBlock)
            return true;
        else {
            // For AO-04001 up to four probe errors can add to the base count, for other versions
            // up to three; e.g. a base of 0 plus failed red and yellow probes gives 2 and returns
            // false.
            int maxErrors = 1;
            if (numErrors > maxErrors)
                return false;
            else
                return true;
        }
    }
}
