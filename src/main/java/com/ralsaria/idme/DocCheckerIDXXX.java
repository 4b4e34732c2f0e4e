package com.ralsaria.idme;

// Document types without specific colour checks: only the results of the
// base checks are scored, and dontBlock always lets them pass
public class DocCheckerIDXXX {
    static final String TAG = "DocCheckerIDXXX";

    /**
     * The verdict rests on the base error count alone: 0 or 1 passes, 2 or more fails, unless
     * dontBlock is set.
     */
    public static Boolean check1(DocChecker dc) {
        int numErrors = dc.check1();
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
    
    /**
     * Same rule for the back side, using the base check2 count.
     */
    public static Boolean check2(DocChecker dc) {
        int numErrors = dc.check2();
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
