package com.alrenix.sdk;

import android.app.Service;
import android.os.Bundle;

import com.alrenix.sdk.messaging.NotificationAction;

/**
 * Supplied to launch and returned unchanged by getHandlers.
 */
public abstract class ServiceHandler {
    public abstract NotificationAction createHandler(Service service, Bundle data);
}
