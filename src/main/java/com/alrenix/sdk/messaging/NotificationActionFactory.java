/*
 * Chooses the handler for a payload by its "action" value. "approve" and "unenroll" are built in.
 * Any other value is offered to each registered ServiceHandler in order, and the first non-null
 * result wins; null means nothing matched.
 */
package com.alrenix.sdk.messaging;

import android.app.Service;
import android.os.Bundle;

import com.alrenix.sdk.AlrenixSdk;
import com.alrenix.sdk.ServiceHandler;

public final class NotificationActionFactory {
    public static NotificationAction create(Service service, Bundle data) {
        final String action = data.getString("action");
        if ("approve".equals(action))
            return new ApproveAction(service, data);
        if ("unenroll".equals(action))
            return new UnenrollAction(service, data);

        // Actions not handled here are offered to the registered handlers
        for (ServiceHandler handler: AlrenixSdk.getInstance().getHandlers()) {
            final NotificationAction instance = handler.createHandler(service, data);
            if (instance != null)
                return instance;
        }

        final String errorMessage = "Unknown notification action: " + action;
        return null;
    }
}
