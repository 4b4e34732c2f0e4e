/*
 * Receives push messages and manages the SDK's push token. Each message's data map is copied into
 * a Bundle and checked for a non-empty action, user id and device id. It is then handed to
 * NotificationActionFactory, and payloads that fail the check or match no action produce a generic
 * error broadcast. Token handling shares two values in SdkStorage: the stored token and a sent
 * flag. A new or refreshed token is stored with the flag cleared. sendPendingToken sets the flag
 * before registering the token with the server, and the server callbacks confirm the flag on
 * success or clear it on error.
 */
package com.alrenix.sdk.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrenix.sdk.ApproveCallback;
import com.alrenix.sdk.AlrenixSdk;
import com.alrenix.sdk.SdkStorage;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private final static String TAG = MessagingService.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    /**
     * Fetches the current instance id token and stores it as unsent. It does not send it itself,
     * so the token reaches the server only through a later sendPendingToken call. On failure
     * nothing is stored.
     */
    public static void refreshToken(final Context context) {
        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            getTag();
                            task.getException();
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        SdkStorage.setFcmToken(context, token);
                        SdkStorage.setSentFcmToken(context, false);

                        getTag();
                    }
                });
    }


    /**
     * Runs after sendPendingToken has already set the sent flag. Success confirms the flag, and an
     * error clears it so the next sendPendingToken call tries again.
     */
    private static void sendTokenToServer(final Context context, final String token) {
        AlrenixSdk.getInstance().registerToken(token, new ApproveCallback() {
            @Override
            public void success() {
                getTag();
                SdkStorage.setSentFcmToken(context, true);
            }

            @Override
            public void onError(Throwable error) {
                getTag();
                final String errorMessage = "Failed to send push token to server. " + error.toString();
                SdkStorage.setSentFcmToken(context, false);
            }
        });
    }

    private void logIncoming(String from, Bundle data) {
        String message = data.getString("message");
        String fromMessage = "From: " + from;
    }

    /**
     * All three keys must be present and non-empty. The action value is not matched against known
     * actions here; the factory does that.
     */
    private boolean isValidPayload(Bundle data) {
        String action = data.getString("action");
        if (TextUtils.isEmpty(action))
            return false;
        String userId = data.getString("user_id");
        if (TextUtils.isEmpty(userId))
            return false;
        String deviceId = data.getString("device_id");
        if (TextUtils.isEmpty(deviceId))
            return false;
        return true;
    }

    /**
     * Returns true only when a stored, unsent token was handed to the server. The flag is set
     * before the request goes out, so repeated calls don't resend while it is pending; the error
     * callback, which may come at once, clears it again.
     */
    public static boolean sendPendingToken(Context context) {
        final String token = SdkStorage.getFcmToken(context);
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        if (SdkStorage.isSentFcmToken(context)) {
            return false;
        }

        SdkStorage.setSentFcmToken(context, true);
        sendTokenToServer(context, token);
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager.WakeLock wakeLock;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "com.alrenix:soundproof_wake_lock");
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final String from = remoteMessage.getFrom();
        // Every data entry is copied as a string, so actions read all payload fields through
        // Bundle.getString.
        final Map<String, String> extras = remoteMessage.getData();
        Bundle newBundle = new Bundle();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            newBundle.putString(entry.getKey(), entry.getValue());
        }

        logIncoming(from, newBundle);

        if (!isValidPayload(newBundle)) {
            final Intent intent = new Intent("com.alrenix.sdk.action.GENERIC_NOTIFICATION_ERROR");
            // The error text includes the raw data map, so the broadcast shows which payload was
            // refused.
            intent.putExtra("error", "Invalid payload: " + extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        final NotificationAction action = NotificationActionFactory.create(this, newBundle);
        if (action != null) {
            action.execute();
        } else {
            final Intent intent = new Intent("com.alrenix.sdk.action.GENERIC_NOTIFICATION_ERROR");
            intent.putExtra("error", "Unknown notification action: " + newBundle.getString("action"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String s) {
        // Clearing the sent flag first means the following sendPendingToken call goes ahead
        // whenever the new token is non-empty.
        SdkStorage.setFcmToken(this, s);
        SdkStorage.setSentFcmToken(this, false);
        sendPendingToken(this);
    }
}
