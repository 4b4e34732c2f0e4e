package com.alrenix.sdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Repairs the app key pair after SdkState.loadState has loaded it. The caller stores nothing and
 * ignores the result, so every outcome is recorded only in SdkState.keyPair and the resend flag.
 */
class KeyValidator {

    /**
     * Checks the app key pair at startup.
     *
     * - If signing with the current key fails, the keystore key is deleted and a new one is
     *   created. If a new key pair is available afterwards, the public key is flagged to be
     *   sent again.
     *
     * - On devices running versions of Android before 6.0 Marshmallow whose public key has not
     *   been sent in the correct format yet, the public key is flagged to be sent again.
     *
     */
    public static void ensureKeysValid(Context context) {
        // A key pair that still signs, a null key pair, and any device before Marshmallow all skip
        // the rebuild. They only get the legacy format check.
        if (!isKeyBroken()) {
            if (!isLegacyKeyMissing(context)) {
                return;
            }
            SdkStorage.setMustSendPubkey(context, true);
            return;
        }

        // Delete broken key and create a new one
        SdkState.keyPair = null;
        try {
            SdkStorage.KeyPairStore.deleteKeyStoreEntry();
            SdkState.keyPair = SdkStorage.KeyPairStore.loadOrCreateKeyPair(context, true);
        } catch (GeneralSecurityException | IOException e) {
            // On failure SdkState.keyPair stays null and the resend flag is left as it was.
            e.printStackTrace();
            return;
        }

        // loadOrCreateKeyPair returns null when the keystore cannot be opened. The flag is set
        // only when a new pair actually exists.
        if (SdkState.keyPair != null) {
            SdkStorage.setMustSendPubkey(context, true);
        }
    }

    /**
     * Returns true if the current app private key can no longer be used for signing.
     */
    private static boolean isKeyBroken() {
        // Only checked on Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SdkState.keyPair != null) {
            PrivateKey pk = SdkState.keyPair.getPrivate();
            try {
                // Signs a fixed throwaway text. Only a key or signing error marks the key as
                // broken. A missing algorithm or charset is rethrown unchecked and stops startup.
                Signature beginStatus = Signature.getInstance("SHA256withRSA");
                beginStatus.initSign(pk);
                beginStatus.update("test signing".getBytes("UTF-8"));
                beginStatus.sign();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException | SignatureException e) {
                return true;
            }
        }

        // Before Marshmallow, or with no key pair loaded, the key is always reported as usable.
        return false;
    }

    /**
     * Returns true on devices before Marshmallow whose public key has not been sent in the
     * correct format yet.
     */
    private static boolean isLegacyKeyMissing(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                !SdkStorage.isSentCorrectFormatPubkey(context);
    }

}
