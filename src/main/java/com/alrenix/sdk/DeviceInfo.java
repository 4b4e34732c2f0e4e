package com.alrenix.sdk;

import android.content.Context;
import android.os.Build;

/**
 * The device information sent as "device_info" on enrollment.
 */
class DeviceInfo {
    final String osversion;

    DeviceInfo(Context context) {
        this.osversion = Build.VERSION.RELEASE;
    }
}
