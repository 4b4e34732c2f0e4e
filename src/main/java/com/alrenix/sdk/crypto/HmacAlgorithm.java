/*
 * Maps each supported HMAC variant to the algorithm name that Mac.getInstance expects, which
 * toString returns.
 */
package com.alrenix.sdk.crypto;

public enum  HmacAlgorithm {
    SHA1("HMACSHA1"),
    SHA256("HMACSHA256");

    HmacAlgorithm(String name) {
        this.name = name;
    }

    private String name;

    @Override
    public String toString() {
        return name;
    }
}
