// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;
import android.os.Build;

public class g_2 {
    public g_2(Context context) {
    }

    /** The device's manufacturer. */
    public String a() {
        return Build.MANUFACTURER;
    }

    /** The device's model. */
    public String b() {
        return Build.MODEL;
    }
}
