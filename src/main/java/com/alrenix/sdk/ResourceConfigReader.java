package com.alrenix.sdk;

import android.content.Context;

/**
 * Looks up string resources by name in the app's own package.
 */
class ResourceConfigReader implements ConfigReader {

    private final Context context;

    ResourceConfigReader(Context context) {

        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        this.context = context.getApplicationContext();
    }

    /**
     * getIdentifier returns 0 when no resource has that name, and getString turns that into null.
     */
    private int getResourceId(String resourceName, String resourceType) {
        if (this.context == null) {
            return 0;
        }
        return this.context.getResources().getIdentifier(resourceName,
                                                         resourceType,
                                                         this.context.getPackageName());
    }

    @Override
    public String getString(String resourceName) {

        int id = getResourceId(resourceName, "string");
        if (id == 0) {
            return null;
        }

        return this.context.getString(id);
    }
}
