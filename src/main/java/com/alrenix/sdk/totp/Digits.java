/*
 * Modulus for each code length: 10 raised to the number of digits.
 */
package com.alrenix.sdk.totp;

enum Digits {
    SIX(1000000),
    SEVEN(10000000),
    EIGHT(100000000);

    private int digits;

    Digits(int digits) {
        this.digits = digits;
    }

    int getDigits() {
        return digits;
    }
}
