/*
 * Turns the current time into a TOTP counter: whole seconds since the Unix epoch divided by the
 * period, 30 s by default. At 95 s with period 30 the counter is 3.
 */
package com.alrenix.sdk.totp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class TimeStep {
    private final int period;

    TimeStep() {
        this(30);
    }

    TimeStep(int period) {
        this.period = period;
    }

    long getCounter() {
        Calendar gc = GregorianCalendar.getInstance(TimeZone
                                .getTimeZone("UTC"));

        long seconds = gc.getTimeInMillis() / 1000;
        return seconds / period;
    }
}
