/*
 * Produces a TOTP code in four steps. It takes the time-step counter and computes HMAC-SHA1 of it,
 * using the secret string's bytes as the key. It then cuts the 20-byte tag down to a 31-bit number
 * and reduces that modulo 10^6. Finally it zero-pads the result to six digits.
 */
package com.alrenix.sdk.totp;

import com.alrenix.sdk.crypto.HmacAlgorithm;
import com.alrenix.sdk.crypto.HmacSigner;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

class TotpGenerator {
    private final String   secret;
    private final TimeStep timeStep;

    TotpGenerator(String base32Secret) {
        this(base32Secret, new TimeStep());
    }

    TotpGenerator(String base32Secret, TimeStep timeStep) {
        this.secret = base32Secret;
        this.timeStep = timeStep;
    }

    private int computeHmac(String key, long counter) {

        byte[] hmac = new byte[0];
        try {
            hmac = new HmacSigner(HmacAlgorithm.SHA1, key.getBytes()).hmacCounter(counter);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return dynamicTruncate(hmac);
    }

    /**
     * The low 4 bits of the last byte choose an offset from 0 to 15, and the four bytes starting
     * there form an int with the sign bit cleared. For example, a last byte of 0x5A gives offset
     * 10, which reads bytes 10–13.
     */
    private int dynamicTruncate(byte[] hmac) {
        //get last byte of hmac array
        int offset = hmac[hmac.length - 1] & 0x0f;

        int binary = ((hmac[offset] & 0x7f) << 24)
                | ((hmac[offset + 1] & 0xff) << 16)
                | ((hmac[offset + 2] & 0xff) << 8)
                | (hmac[offset + 3] & 0xff);
        return binary % Digits.SIX.getDigits();

    }


    private String formatCode(int code) {
        // Left-pads with zeros, so 4242 becomes "004242".
        return String.format("%06d", code);
    }

    public String generate() {
        return formatCode(computeHmac(secret, timeStep.getCounter()));
    }
}
