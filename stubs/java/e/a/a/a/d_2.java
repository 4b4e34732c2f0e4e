// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;
import android.os.Build;

public class d_2 {
    public d_2(Context context) {
    }

    /** The OS release. */
    public String a() {
        return Build.VERSION.RELEASE;
    }

    /** The API level. */
    public int b() {
        return Build.VERSION.SDK_INT;
    }

    /** The build's codename. */
    public String c() {
        return Build.VERSION.CODENAME;
    }

    /** The build's incremental version. */
    public String d() {
        return Build.VERSION.INCREMENTAL;
    }

    /** The build's fingerprint. */
    public String e() {
        return Build.FINGERPRINT;
    }
}
