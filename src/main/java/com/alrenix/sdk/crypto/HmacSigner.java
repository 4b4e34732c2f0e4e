/*
 * Computes HMAC tags with a fixed algorithm and raw key, over either a 64-bit counter or a string.
 * Both forms feed hmac, which builds a new Mac on every call, so no Mac state is shared between
 * calls.
 */
package com.alrenix.sdk.crypto;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    private final HmacAlgorithm algorithm;
    private final byte[]        key;

    public HmacSigner(HmacAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public byte[] hmacCounter(long counter) throws InvalidKeyException, NoSuchAlgorithmException {
        // The counter is written as 8 big-endian bytes, so 1 becomes 00 00 00 00 00 00 00 01. This
        // is the message layout HOTP/TOTP uses.
        byte[] msg = ByteBuffer.allocate(8).putLong(counter).array();
        return hmac(msg);
    }

    public byte[] hmacString(String message) throws InvalidKeyException, NoSuchAlgorithmException {
        // Encodes with the platform default charset, so the tag depends on that charset for
        // non-ASCII text.
        byte[] msg = message.getBytes();
        return hmac(msg);
    }

    public byte[] hmac(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256_HMAC = Mac.getInstance(algorithm.toString());
        SecretKeySpec secret_key = new SecretKeySpec(key, "RAW");
        sha256_HMAC.init(secret_key);

        return sha256_HMAC.doFinal(message);
    }
}
