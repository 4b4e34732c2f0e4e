package com.alrenix.sdk;

import android.app.Service;
import android.os.Bundle;

import com.alrenix.sdk.service.IntentHandler;

/**
 * Supplied to launch and returned unchanged by getHandlers.
 */
public abstract class ServiceHandler {
    public abstract IntentHandler createHandler(Service service, Bundle data);
}
