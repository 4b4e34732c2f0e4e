/*
 * Turns an incoming approve push payload into a local broadcast that carries the approval request.
 * The constructor reads the request and the device id from the payload bundle. execute then checks
 * each field in turn and confirms that an account exists for the user and device pair. It
 * broadcasts either the request or an error on the same intent action. When the request has extra
 * data, the broadcast waits for a session-info lookup and is sent from its callback.
 */
package com.alrenix.sdk.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrenix.sdk.ResultCallback;
import com.alrenix.sdk.AlrenixSdk;
import com.alrenix.sdk.model.ExtraContainer;
import com.alrenix.sdk.request.ApprovalRequest;

public class ApproveAction extends NotificationAction {

    private ApprovalRequest session;
    private final String deviceId;

    public ApproveAction(Service service, Bundle data) {
        super(service, data);
        session = ApprovalRequest.fromBundle(data);
        deviceId = data.getString("device_id");
    }

    @Override
    public void execute() {
        final Intent intent = new Intent("com.alrenix.sdk.action.APPROVE_MESSAGE");
        if (TextUtils.isEmpty(session.getUserId())) {
            sendErrorBroadcast(intent, "Received approve notification for null or empty User ID");
            return;
        }
        if (TextUtils.isEmpty(session.getSessionId())) {
            sendErrorBroadcast(intent, "Received approve notification for null or empty Session ID");
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            sendErrorBroadcast(intent, "Received approve notification for null or empty Device ID");
            return;
        }
        // Any expiry that is not positive counts as timed out, so an expiry of 0 is rejected here.
        if (session.getExpiry() <= 0) {
            sendErrorBroadcast(intent, "Received approve notification for an already timed-out session");
            return;
        }

        if (AlrenixSdk.getInstance().getAccount(session.getUserId(), deviceId) == null) {
            sendErrorBroadcast(intent, "Received approve notification for another device");
            return;
        }

        // The extra is attached before the branch so that both the direct broadcast and the
        // deferred broadcast carry it.
        intent.putExtra("approve_session", session);
        if (!session.hasExtra()) {
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            return;
        }

        // On failure, the error broadcast goes out on the same intent, which already holds the
        // session extra.
        AlrenixSdk.getInstance().getSessionInfo(session.getUserId(), session.getSessionId(), new ResultCallback<ExtraContainer>() {
            @Override
            public void success(ExtraContainer success) {
                session.setExtras(success.getExtraInfo());
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            }

            @Override
            public void onError(Throwable error) {
                sendErrorBroadcast(intent, "Could not retrieve session info: " + error);
            }
        });
    }
}
