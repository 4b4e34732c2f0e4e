/*
 * Persists the SDK's keys and device data in one private SharedPreferences file and in the Android
 * keystore. KeyPairStore supplies an RSA key pair either from a keystore alias (created on demand)
 * or from Base64 strings in prefs. AesKeyStore supplies the AES key from the keystore, from raw
 * prefs bytes, or from bytes encrypted with a second keystore RSA pair. The device token is
 * encrypted with SdkState.aesKey and stored as "IV:ciphertext", so that key must be set before the
 * token is written or read; the other methods are single-key getters and setters on the same file.
 */
package com.alrenix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.alrenix.sdk.crypto.CryptoUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import static android.content.Context.MODE_PRIVATE;

public final class SdkStorage {

    /**
     * These are the names under which values sit in the prefs file; renaming one makes the code
     * read a different, empty slot and ignore values already stored under the old name.
     */
    private static final String KEY_DEVICE_UDID = "device_udid";
    private static final String KEY_ENCRYPTED_DEVICE_TOKEN = "encrypted_device_token";
    private static final String KEY_SENT_FCM_TOKEN = "sent_fcm_token";
    private static final String KEY_PK_APPLICATION_V = "com.alrenix.sdk.PK_APPLICATION_V";
    private static final String KEY_PK_APPLICATION_U = "com.alrenix.sdk.PK_APPLICATION_U";
    private static final String KEY_ENCRYPTED_AES_KEY = "encrypted_aes_key";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_AES_KEY = "aes_key";
    private static final String KEY_SENT_CORRECT_FORMAT_PUBKEY = "sent_correct_format_pubkey";
    /**
     * The stored string, not the constant's name, decides which flag is read, so both
     * setMustSendPubkey and isMustSendPubkey depend on it staying the same.
     */
    private static final String KEY_MUST_RESEND_PUBKEY = "must_sent_pubkey";
    private static final String KEY_LAST_REPORTED_OS_VERSION = "last_reported_os_version";

    private static final String marker = "f";

    /**
     * Every getter and setter below opens this file in MODE_PRIVATE. The three aliases name
     * separate keystore entries: the app RSA pair from loadOrCreateKeyPair, the keystore AES key
     * from getKeystoreAesKey, and the RSA pair getOrCreateAesKey uses to encrypt an AES key kept
     * in prefs.
     */
    private static final String PREF_FILE_NAME = "com.alrenix.futuraekit_preferences";
    private static final String KEYSTORE_PKAPPLICATION_ALIAS = "com.alrenix.sdk.PK_APPLICATION";
    private static final String KEYSTORE_AESAPPLICATION_ALIAS = "com.alrenix.sdk.AES_APPLICATION";
    private static final String KEYSTORE_AES_ALIAS = "com.alrenix.sdk.AES_PK";

    static String getMarker() { return marker; }

    /**
     * A 16-byte IV Base64-encodes to 24 characters, so the stored value is 24 characters, a colon,
     * then the text CryptoUtils.encryptAes returns; the IV is never reused across calls.
     */
    @SuppressWarnings("ConstantConditions")
    static void encryptAndStoreDeviceToken(Context context, String deviceToken)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A fresh random IV each time, stored as "<Base64 IV>:" in front of the ciphertext, where
        // decryptDeviceToken reads it back.
        byte[] bIv = new byte[16];
        new SecureRandom().nextBytes(bIv);

        String encrypted = Base64.encodeToString(bIv, Base64.NO_WRAP) + ":"
                + CryptoUtils.encryptAes(deviceToken, SdkState.aesKey, bIv);
        setEncryptedDeviceToken(context, encrypted);
    }

    /**
     * Returns null when nothing is stored or when any step throws, for example a wrong AES key or,
     * on the colon-less path, a null deviceUdid. Callers therefore see the same null for a missing
     * token and an unreadable one.
     */
    static String decryptDeviceToken(Context context, String deviceUdid) {
        String encrypted = getEncryptedDeviceToken(context);
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        try {
            // Tokens stored before the IV was kept with them have no ":" and use the first 16
            // bytes of the device UDID, zero-padded, as IV
            int sep = encrypted.indexOf(':');
            // Example: for "<24 Base64 chars>:<cipher>", sep is 24, the IV is decoded from
            // characters 0 to 23 and the ciphertext starts at index 25. With no colon sep is -1,
            // so substring(0) passes the whole value as ciphertext.
            return CryptoUtils.decryptAes(encrypted.substring(sep + 1), SdkState.aesKey, sep < 0
                    ? Arrays.copyOfRange(deviceUdid.getBytes(), 0, 16)
                    : Base64.decode(encrypted.substring(0, sep), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two stores for the app RSA pair: the keystore entry under KEYSTORE_PKAPPLICATION_ALIAS, and
     * the pair of Base64 strings that generateKeyPair writes to prefs and loadKeyPairFromPrefs
     * reads back.
     */
    static class KeyPairStore {

        /**
         * Generates the pair in software with CryptoUtils.defaultRsaSpec and overwrites both prefs
         * strings, so any earlier prefs pair is lost; nothing in the keystore is touched.
         */
        private static KeyPair generateKeyPair(Context context)
                throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

            AlgorithmParameterSpec param = CryptoUtils.defaultRsaSpec();

            KeyPairGenerator kpgen = KeyPairGenerator.getInstance("RSA");
            kpgen.initialize(param);
            KeyPair keyPair = kpgen.generateKeyPair();

            // Save both keys as strings in SharedPreferences
            String publicKeyString = Base64.encodeToString(keyPair.getPublic().getEncoded(),
                    Base64.DEFAULT);
            String privateKeyString = Base64.encodeToString(keyPair.getPrivate().getEncoded(),
                    Base64.DEFAULT);

            // getEncoded yields the X.509 public and PKCS#8 private encodings, which are the key
            // specs loadKeyPairFromPrefs uses to decode these strings.
            setPublicKey(context, publicKeyString);
            setPrivateKey(context, privateKeyString);

            return keyPair;
        }

        /**
         * Fixed to the app alias. It returns null if the keystore cannot be opened, or if the
         * alias is absent and createIfNotFound is false. It throws KeyPairRecoveryException if no
         * private key entry can be read after the create step.
         */
        static KeyPair loadOrCreateKeyPair(Context context, boolean createIfNotFound)
                throws KeyPairRecoveryException, InvalidAlgorithmParameterException,
                KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                UnrecoverableEntryException {
            return loadKeyPairFromKeystore(context, createIfNotFound, KEYSTORE_PKAPPLICATION_ALIAS);
        }

        /**
         * Chooses the generation spec by API level. On M and later, a KeyGenParameterSpec allows
         * encrypt, decrypt and sign with PKCS#1 padding, ECB and SHA-256. On KitKat up to M, a
         * KeyPairGeneratorSpec carries the default RSA parameters and a self-signed subject. On
         * Jelly Bean MR2 the same spec is built without the RSA parameters. Below that, null is
         * returned and nothing is generated.
         */
        private static KeyPair createKeystoreKey(String alias, Context context)
                throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
                NoSuchProviderException {

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            // The certificate runs from now for 15 years: a key created in year Y gets an end date
            // in year Y+15.
            end.add(Calendar.YEAR, 15);

            AlgorithmParameterSpec param;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                param = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT |
                                KeyProperties.PURPOSE_SIGN)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(CryptoUtils.defaultRsaSpec())
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                param = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setAlgorithmParameterSpec(CryptoUtils.defaultRsaSpec())
                        .setSubject(new X500Principal(
                                String.format("CN=%s, OU=%s", "key", context.getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                param = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal(
                                String.format("CN=%s, OU=%s", "key", context.getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            } else {
                return null;
            }

            // Generating through the AndroidKeyStore provider also stores the pair under the alias
            // in the spec, which is where loadKeyPairFromKeystore reads it from afterwards.
            return CryptoUtils.generateRsaKeyPair("AndroidKeyStore", param);
        }

        /**
         * Deletes only the app RSA alias and leaves both AES entries in place. After this,
         * loadOrCreateKeyPair with createIfNotFound true generates a fresh pair.
         */
        public static void deleteKeyStoreEntry()
                throws IOException, KeyStoreException, NoSuchAlgorithmException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any entry operation; load(null) opens the
            // AndroidKeyStore without a password or stream.
            keyStore.load(null);
            keyStore.deleteEntry(KEYSTORE_PKAPPLICATION_ALIAS);
        }

        /**
         * Raised when a keystore entry cannot be read back as a private key entry with a
         * certificate. getOrCreateAesKey catches it to fall back to a prefs-stored AES key.
         * Because it is a GeneralSecurityException, catch blocks for that type also take it.
         */
        static class KeyPairRecoveryException extends GeneralSecurityException {
            public KeyPairRecoveryException(String s, Throwable t) {
                super(s, t);
            }
        }

        /**
         * If either string is empty the pair counts as missing; with createIfNotFound a new pair
         * replaces both strings, otherwise null is returned. A stored pair that fails key-spec
         * parsing is logged and returns null without being regenerated, even when createIfNotFound
         * is true.
         */
        static KeyPair loadKeyPairFromPrefs(Context context, boolean createIfNotFound) {
            try {
                String publicKeyString = getPublicKey(context);
                String privateKeyString = getPrivateKey(context);

                // if either key is missing
                if (TextUtils.isEmpty(publicKeyString) || TextUtils.isEmpty(privateKeyString)) {
                    if (createIfNotFound) {
                        // No stored key pair, generate one
                        return KeyPairStore.generateKeyPair(context);
                    }
                    return null;
                } else {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                    // convert public key from string
                    PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(
                            Base64.decode(publicKeyString, Base64.DEFAULT)));

                    // and private key from String
                    PrivateKey privateKey =
                            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                                    Base64.decode(privateKeyString, Base64.DEFAULT)));

                    return new KeyPair(publicKey, privateKey);
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Returns null if the keystore cannot be opened. If the alias is missing it creates the
         * entry when allowed, or returns null when not. It then reads the entry back, so every
         * non-null pair comes from the keystore itself.
         */
        @SuppressWarnings("ConstantConditions")
        private static KeyPair loadKeyPairFromKeystore(Context context, boolean createIfNotFound,
                                                       String alias)
                throws KeyPairRecoveryException,
                InvalidAlgorithmParameterException,
                KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {

            // Load Android Keystore
            KeyStore ks;
            try {
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (!ks.containsAlias(alias)) {
                if (createIfNotFound) {
                    // The pair returned here is ignored; the entry is fetched below, so the pair
                    // returned is the one actually held under the alias.
                    createKeystoreKey(alias, context);
                } else return null;
            }

            // Get the private key from the Keystore
            KeyStore.PrivateKeyEntry privateKeyEntry;

            try {
                // If getEntry returns null, the cast still succeeds and getCertificate throws
                // NullPointerException. The same exception comes from an entry without a
                // certificate; both become KeyPairRecoveryException.
                privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
                return new KeyPair(privateKeyEntry.getCertificate().getPublicKey(),
                        privateKeyEntry.getPrivateKey());
            } catch (NullPointerException e) {
                throw new KeyPairRecoveryException(
                        "Key '" + alias + "' could not be recovered from the keystore", e);
            }
        }

    }

    /**
     * Three stores for the AES key: a keystore secret key (getKeystoreAesKey), raw Base64 bytes in
     * prefs (loadAesKeyFromPrefs), and bytes encrypted with the KEYSTORE_AES_ALIAS RSA pair
     * (getOrCreateAesKey).
     */
    static class AesKeyStore {

        /**
         * With no encrypted key stored, it gets or creates the RSA pair, generates an AES key,
         * stores it RSA-encrypted and Base64 encoded, and returns it. If the pair is unavailable
         * it falls back to the plain prefs key instead. With an encrypted key stored, it decrypts
         * it with the keystore private key, or returns null if the alias is gone. Other
         * GeneralSecurityExceptions, including a recovery failure while decrypting, become
         * RuntimeException.
         */
        @SuppressWarnings("ConstantConditions")
        static SecretKey getOrCreateAesKey(Context context, boolean createIfNotFound) {
            try {
                String encryptedAesKey = getEncryptedAesKey(context);

                if (TextUtils.isEmpty(encryptedAesKey)) {
                    if (!createIfNotFound) return null;

                    KeyPair keyPair;
                    try {

                        keyPair =
                                KeyPairStore.loadKeyPairFromKeystore(context,
                                        true, KEYSTORE_AES_ALIAS);
                    } catch (KeyPairStore.KeyPairRecoveryException e) {
                        // Falls back to a plain prefs AES key, creating one if needed. No
                        // encrypted key is written, so every later call takes this same branch and
                        // keeps returning the prefs key.
                        return loadAesKeyFromPrefs(
                                context, true);
                    }
                    // The same when the keystore cannot be opened and no pair comes back.
                    if (keyPair == null) return loadAesKeyFromPrefs(context, true);
                    SecretKey aesKey = CryptoUtils.generateAesKey();

                    String encryptedKey =
                            Base64.encodeToString(
                                    CryptoUtils.rsaEncrypt(keyPair.getPublic(), aesKey.getEncoded()),
                                    Base64.NO_WRAP);
                    setEncryptedAesKey(context, encryptedKey);

                    return aesKey;
                } else {
                    KeyPair kp = KeyPairStore.loadKeyPairFromKeystore(context,
                            false, KEYSTORE_AES_ALIAS);

                    if (kp == null) {
                        return null;
                    }

                    byte[] decrypted = CryptoUtils.rsaDecrypt(kp.getPrivate(), encryptedAesKey);

                    // The key length follows the decrypted bytes; for example 32 bytes give a
                    // 256-bit AES key.
                    return new SecretKeySpec(decrypted, 0, decrypted.length, "AES");
                }
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the secret key under KEYSTORE_AESAPPLICATION_ALIAS, generating it inside the
         * keystore when it is absent and createIfNotFound is true. It returns null if the keystore
         * cannot be opened, if the alias is absent and creation is off, or if a security error is
         * raised, which is logged.
         */
        @SuppressWarnings("ConstantConditions")
        static SecretKey getKeystoreAesKey(boolean createIfNotFound) {

            KeyStore keyStore;

            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            SecretKey aesKey = null;

            try {
                if (keyStore.containsAlias(KEYSTORE_AESAPPLICATION_ALIAS)) {
                    KeyStore.SecretKeyEntry entry =
                            (KeyStore.SecretKeyEntry) keyStore.getEntry(
                                    KEYSTORE_AESAPPLICATION_ALIAS, null);
                    aesKey = entry.getSecretKey();
                } else if (createIfNotFound) {
                    aesKey = CryptoUtils.generateKeystoreAesKey(
                            KEYSTORE_AESAPPLICATION_ALIAS, "AndroidKeyStore");
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }

            return aesKey;
        }

        /**
         * Returns the stored bytes as an AES key when they are non-empty. Otherwise, with
         * createIfNotFound, it generates a key and stores its encoded bytes. It returns null if
         * nothing is stored and creation is off, or if generation fails.
         */
        static SecretKey loadAesKeyFromPrefs(Context context, boolean createIfNotFound) {
            byte[] keyRaw = getAesKey(context);
            SecretKey aesKey = null;

            if (keyRaw != null && keyRaw.length != 0) {
                return new SecretKeySpec(keyRaw, 0, keyRaw.length, "AES");
            } else if (createIfNotFound) {
                try {
                    aesKey = CryptoUtils.generateAesKey();
                    // The bytes are stored unencrypted, as NO_WRAP Base64 under KEY_AES_KEY, and
                    // getAesKey decodes them back.
                    setAesKey(context, aesKey.getEncoded());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            return aesKey;
        }

    }

    /**
     * Every setter in this class commits with apply(), which updates the in-memory prefs at once
     * and writes to disk in the background. A get in the same process right after a set therefore
     * sees the new value.
     */
    public static void setSentFcmToken(Context context, boolean sentFcmToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SENT_FCM_TOKEN, sentFcmToken).apply();
    }

    static void setAesKey(Context context, byte[] aesKeyValue) {
        String keyString = Base64.encodeToString(aesKeyValue, Base64.NO_WRAP);
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AES_KEY, keyString).apply();
    }

    /**
     * Returns null when no key was ever stored, which loadAesKeyFromPrefs treats as missing.
     */
    static byte[] getAesKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        String keyString = prefs.getString(KEY_AES_KEY, null);
        if (keyString == null) return null;
        return Base64.decode(keyString.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Null until setDeviceUdid has run, and SdkState copies that null into deviceUdid.
     */
    static String getDeviceUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getString(KEY_DEVICE_UDID, null);
    }

    static void setDeviceUdid(Context context, String deviceUdid) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DEVICE_UDID, deviceUdid).apply();
    }

    public static void setSentCorrectFormatPubkey(Context context, boolean sentCorrectFormatKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SENT_CORRECT_FORMAT_PUBKEY, sentCorrectFormatKey).apply();
    }

    public static void setMustSendPubkey(Context context, boolean isResendKeys) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_MUST_RESEND_PUBKEY, isResendKeys).apply();
    }

    /**
     * Null when no OS version has been stored yet.
     */
    static String getLastReportedOsVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getString(KEY_LAST_REPORTED_OS_VERSION, null);
    }

    static void setLastReportedOsVersion(Context context, String lastReportedOsVersion) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_REPORTED_OS_VERSION, lastReportedOsVersion).apply();
    }

    static String getEncryptedDeviceToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getString(KEY_ENCRYPTED_DEVICE_TOKEN, null);
    }

    private static void setEncryptedDeviceToken(Context context, String encryptedDeviceToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ENCRYPTED_DEVICE_TOKEN, encryptedDeviceToken).apply();
    }

    /**
     * Defaults to false, so a device that never stored the flag counts as not having sent its
     * token.
     */
    public static boolean isSentFcmToken(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getBoolean(KEY_SENT_FCM_TOKEN, false);
    }

    /**
     * Looks only at the prefs-stored private key, so a pair held only in the keystore reports
     * false.
     */
    public static boolean hasPrivateKey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return !TextUtils.isEmpty(prefs.getString(KEY_PK_APPLICATION_V, null));
    }

    static String getPrivateKey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getString(KEY_PK_APPLICATION_V, null);
    }

    static void setPrivateKey(Context context, String newPrivateKey) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PK_APPLICATION_V, newPrivateKey).apply();
    }

    static String getPublicKey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getString(KEY_PK_APPLICATION_U, null);
    }

    static void setPublicKey(Context context, String newPublicKey) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PK_APPLICATION_U, newPublicKey).apply();
    }

    static String getEncryptedAesKey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getString(KEY_ENCRYPTED_AES_KEY, null);
    }

    static void setEncryptedAesKey(Context context, String newEncryptedAesKey) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ENCRYPTED_AES_KEY, newEncryptedAesKey).apply();
    }

    public static void setFcmToken(Context context, String newFcmToken) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FCM_TOKEN, newFcmToken).apply();
    }

    public static String getFcmToken(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    /**
     * Defaults to false when the flag was never set or was removed by clearMustSendPubkey.
     */
    public static boolean isMustSendPubkey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getBoolean(KEY_MUST_RESEND_PUBKEY, false);
    }

    /**
     * Removes the entry instead of writing false; isMustSendPubkey then falls back to its default
     * false, so both give the same result.
     */
    public static void clearMustSendPubkey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        prefs.edit().remove(KEY_MUST_RESEND_PUBKEY).apply();
    }

    /**
     * Defaults to false, so on a fresh install KeyValidator treats a pre-Marshmallow device's
     * public key as not yet sent and flags it to be sent.
     */
    public static boolean isSentCorrectFormatPubkey(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREF_FILE_NAME,
                        MODE_PRIVATE);
        return prefs.getBoolean(KEY_SENT_CORRECT_FORMAT_PUBKEY, false);
    }

}
