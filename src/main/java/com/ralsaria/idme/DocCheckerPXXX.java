/*
 * Passes when dc.check1() returns at most one, or dontBlock bypasses it.
 */
package com.ralsaria.idme;

public class DocCheckerPXXX {
    final static String TAG = "DocCheckerPXXX";

    public static Boolean check1(DocChecker dc) {
        int nPassport = dc.check1();
        // A count of 2 fails unless dontBlock is true.
        return dc.idme.dontBlock || nPassport <= 1;
    }
}
