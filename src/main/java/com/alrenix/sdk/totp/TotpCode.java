/*
 * Returns the current six-digit code for a secret, using a 30-second time step.
 */
package com.alrenix.sdk.totp;

public final class TotpCode {
    public static String generate(String secret) {
        return new TotpGenerator(secret).generate();
    }
}
