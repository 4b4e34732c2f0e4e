/*
 * Holds the SDK's process-wide keys and device identity in static volatile fields. initialize
 * fills them once from SdkStorage: it loads the AES key, then the RSA key pair, reads the device
 * UDID, decrypts the device token with that AES key, runs the key check, and then refreshes the
 * messaging token.
 */
package com.alrenix.sdk;

import android.content.Context;
import android.os.Build;

import com.alrenix.sdk.messaging.MessagingService;

import java.security.KeyPair;

import javax.crypto.SecretKey;

public class SdkState {
    public static volatile KeyPair keyPair;
    public static volatile SecretKey aesKey;
    static volatile String deviceToken = "";
    static volatile String deviceUdid = "";
    static volatile String osVersion = "";

    private static boolean initialized = false;

    /**
     * Synchronized together with the initialized flag, so concurrent callers run loadState and the
     * token refresh only once. The flag is set only after both return, so if either throws it
     * stays false and a later call retries.
     */
    static synchronized void initialize(Context context) {
        if (initialized) return;

        loadState(context);
        MessagingService.refreshToken(context);
        initialized = true;
    }

    static void loadState(Context context) {
        // AES key
        SecretKey aesKey =
                SdkStorage.AesKeyStore.loadAesKeyFromPrefs(context, false);
        if (aesKey == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                aesKey = SdkStorage.AesKeyStore.getKeystoreAesKey(true);
            else aesKey = SdkStorage.AesKeyStore.getOrCreateAesKey(context, true);
        }
        SdkState.aesKey = aesKey;

        loadKeyPair(context);

        SdkState.deviceUdid = SdkStorage.getDeviceUdid(context);
        // This runs after aesKey is assigned because decryptDeviceToken reads SdkState.aesKey. A
        // null result means either no token is stored or the stored one could not be decrypted.
        SdkState.deviceToken = SdkStorage.decryptDeviceToken(context, deviceUdid);
        SdkState.osVersion = SdkStorage.getLastReportedOsVersion(context);

        KeyValidator.ensureKeysValid(context);
    }

    private static void loadKeyPair(Context context) {
        keyPair = SdkStorage.KeyPairStore.loadKeyPairFromPrefs(context, false);
        if (keyPair != null) return;

        try {
            keyPair = SdkStorage.KeyPairStore.loadOrCreateKeyPair(context, true);
        } catch (Exception e) {
            // The keystore key could not be loaded or created: fall back to a key pair kept in
            // the prefs, creating one if needed
            keyPair = SdkStorage.KeyPairStore.loadKeyPairFromPrefs(context, true);
            // Flag the app public key to be sent again
            SdkStorage.setMustSendPubkey(context, true);
        }
    }

}
