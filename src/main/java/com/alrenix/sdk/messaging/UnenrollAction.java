/*
 * Handles an unenroll push. It checks that the user and device ids are non-empty and that an
 * account exists for that pair, then removes the user's account and broadcasts both ids. Each
 * failed check sends an error broadcast on the same action instead.
 */
package com.alrenix.sdk.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrenix.sdk.AlrenixSdk;

public class UnenrollAction extends NotificationAction {

    private final String userId;
    private final String deviceId;

    UnenrollAction(Service service, Bundle data) {
        super(service, data);
        userId = data.getString("user_id");
        deviceId = data.getString("device_id");
    }

    @Override
    public void execute() {
        final Intent intent = new Intent("com.alrenix.sdk.action.ACCOUNT_UNENROLL_MESSAGE");
        if (TextUtils.isEmpty(userId)) {
            sendErrorBroadcast(intent, "Received unenroll notification for null or empty User ID");
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            sendErrorBroadcast(intent, "Received unenroll notification for null or empty Device ID");
            return;
        }

        if (AlrenixSdk.getInstance().getAccount(userId, deviceId) == null) {
            sendErrorBroadcast(intent, "Received unenroll notification for another device");
            return;
        }

        intent.putExtra("user_id", userId);
        intent.putExtra("device_id", deviceId);
        // The account is removed before the broadcast goes out. Removal is keyed by user id alone;
        // the device id only gates it through the check above.
        AlrenixSdk.getInstance().removeAccount(userId);

        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
