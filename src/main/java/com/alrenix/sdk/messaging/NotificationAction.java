/*
 * Base for handlers built from a push payload. Subclasses keep the service for broadcasting,
 * implement execute, and report failures through sendErrorBroadcast.
 */
package com.alrenix.sdk.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class NotificationAction {
    protected Service service;

    protected NotificationAction(Service service, Bundle data) {
        this.service = service;
        service.getApplicationContext();
    }

    public abstract void execute();

    /**
     * The error goes out on the caller's intent, so success and failure share one action and
     * differ only by the "error" extra.
     */
    protected void sendErrorBroadcast(Intent intent, String error) {
        final String errorMessage = intent.getAction() + " error: " + error;
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
