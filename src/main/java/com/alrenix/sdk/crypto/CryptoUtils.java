/*
 * Static helpers for the SDK's cryptography: RSA signing of a newline-joined request payload with
 * the private key in SdkState.keyPair, RSA key-pair generation and PKCS#1 encryption and
 * decryption, AES-256 key generation (in memory or in an Android Keystore provider) with CBC/PKCS7
 * encryption and decryption as Base64 text, and PEM and hex encoders. The class keeps no state of
 * its own. Only the signing path reads SdkState, so SdkState.keyPair must hold a key pair before
 * buildSigningPayload is called. Checked JCA exceptions pass straight to callers, except in
 * signing, where they are wrapped.
 */
package com.alrenix.sdk.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.alrenix.sdk.SdkState;
import com.alrenix.sdk.model.KeyValue;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CryptoUtils {

    /**
     * Uppercase digits, so toHex yields "0A" rather than "0a". The array is indexed by a nibble
     * value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Signs the UTF-8 bytes of payload with SHA256withRSA and returns the signature as single-line
     * Base64 (NO_WRAP). Any failure, including a null key pair, is rethrown unchecked as a
     * RuntimeException.
     */
    private static String sign(String payload) {
        try {
            final PrivateKey privateKey = SdkState.keyPair.getPrivate();
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(payload.getBytes("UTF-8"));
            final byte[] sign = signature.sign();
            return Base64.encodeToString(sign, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins username, domain and type, then each param's key and value, with "\n" after every
     * part, and returns the signature of that text. For username "u", domain "d", type "t" and one
     * pair a=1, the signed text is "u\nd\nt\na\n1\n". Param order changes the signature, so a
     * verifier must rebuild the same order. A null part is appended as the text "null".
     */
    public static String buildSigningPayload(
            String username,
            String domain,
            KeyValue[] params,
            String type) {
        final StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append(username);
        dataBuilder.append("\n");
        dataBuilder.append(domain);
        dataBuilder.append("\n");
        dataBuilder.append(type);
        dataBuilder.append("\n");
        // Null params add one empty line ("u\nd\nt\n\n"), while an empty array adds nothing, so
        // the two cases sign different text.
        if (params == null) {
            dataBuilder.append("\n");
        } else {
            for (KeyValue kv : params) {
                dataBuilder.append(kv.getKey());
                dataBuilder.append("\n");
                dataBuilder.append(kv.getValue());
                dataBuilder.append("\n");
            }
        }
        return sign(dataBuilder.toString());
    }

    /**
     * Reverses encryptAes with the same key and IV. Flag 0 is Base64.DEFAULT, which also accepts
     * line breaks in the input. A wrong key or IV usually surfaces as a BadPaddingException.
     */
    public static String decryptAes(String ciphertext, SecretKey skey, byte[] iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        c.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
        byte[] decodedValue = Base64.decode(ciphertext, 0);
        byte[] decValue = c.doFinal(decodedValue);
        return new String(decValue, "UTF-8");
    }

    /**
     * Wraps the key's encoded bytes in PUBLIC KEY PEM armor. A null key gives "" rather than an
     * exception.
     */
    public static String toPem(final PublicKey publicKey) {
        if (publicKey == null) return "";
        StringWriter stringWriter = new StringWriter();

        stringWriter.write("-----BEGIN " + "PUBLIC KEY" + "-----\n");
        // DEFAULT breaks lines every 76 characters and ends with a newline, which puts the END
        // marker on its own line.
        String base64 = Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
        stringWriter.write(base64);
        stringWriter.write("-----END " + "PUBLIC KEY" + "-----\n");

        return stringWriter.toString();
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. For example, byte -1
     * gives v=255 and "FF", and byte 10 gives "0A". An empty array gives "".
     */
    public static String toHex(byte[] Bytes) {
        int ctr = 0;
        char[] hexData = new char[Bytes.length * 2];
        for (int i = 0; i < Bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0–255, so both the shift and the low
            // mask index inside HEX_DIGITS.
            int v = Bytes[i] & 0xFF;
            hexData[ctr * 2] = HEX_DIGITS[v >>> 4];
            hexData[ctr * 2 + 1] = HEX_DIGITS[v & 0x0F];
            ctr++;
        }
        return new String(hexData);
    }

    /**
     * Uses the named provider when one is given, otherwise the default RSA implementation. A null
     * algoSpec falls back to defaultRsaSpec.
     */
    public static KeyPair generateRsaKeyPair(
            String provider,
            AlgorithmParameterSpec algoSpec
    ) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final KeyPairGenerator keyGen;
        if (provider != null) keyGen = KeyPairGenerator.getInstance("RSA", provider);
        else keyGen = KeyPairGenerator.getInstance("RSA");

        keyGen.initialize(algoSpec != null ? algoSpec : defaultRsaSpec());

        return keyGen.generateKeyPair();
    }

    /**
     * The key exists only as the returned object and is not stored anywhere.
     */
    public static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256); // The AES key size in number of bits
        SecretKey skey = kgen.generateKey();
        return skey;
    }

    /**
     * Creates a 256-bit AES key under alias inside the given provider. The key is limited to
     * encryption and decryption in CBC mode with PKCS7 padding, matching encryptAes and
     * decryptAes.
     */
    public static SecretKey generateKeystoreAesKey(String alias, String provider)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, provider);

        final int size = 256; // The AES key size in number of bits
        final int direction = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                direction);
        builder.setKeySize(size)
               .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
               .setRandomizedEncryptionRequired(false);

        final KeyGenParameterSpec aesSpec = builder.build();

        kgen.init(aesSpec);

        return kgen.generateKey();
    }

    /**
     * Decodes single-line Base64 and decrypts one RSA block with PKCS#1 v1.5 padding. The result
     * is raw bytes, not text. The input must be exactly one block, which is 256 bytes for a
     * 2048-bit key.
     */
    public static byte[] rsaDecrypt(PrivateKey privateKey, String ciphertext)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decodedBytes = c.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        return decodedBytes;
    }

    /**
     * Plaintext may be at most the key size in bytes minus 11 (245 bytes for a 2048-bit key), or
     * doFinal throws. It returns raw bytes, unlike encryptAes, which returns Base64.
     */
    public static byte[] rsaEncrypt(PublicKey publicKey, byte[] plaintext)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encodedBytes = c.doFinal(plaintext);
        return encodedBytes;
    }

    /**
     * The IV must be 16 bytes. The ciphertext is the UTF-8 length rounded up to the next multiple
     * of 16: 5 bytes give 16, and 16 bytes give 32. The output is Base64 with line breaks
     * (DEFAULT).
     */
    public static String encryptAes(String cleartext, SecretKey skey, byte[] iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        c.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(iv));

        byte[] inBuffer = cleartext.getBytes("UTF-8");
        byte[] encrypted = c.doFinal(inBuffer);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * A 2048-bit modulus with public exponent F4 (65537), used by generateRsaKeyPair when no spec
     * is given.
     */
    public static AlgorithmParameterSpec defaultRsaSpec() {
        return new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
    }
}
