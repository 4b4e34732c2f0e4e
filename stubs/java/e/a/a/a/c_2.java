// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;
import android.provider.Settings;

public class c_2 {
    private final Context context;

    public c_2(Context context) {
        this.context = context;
    }

    /** The device's Android id. */
    public String a() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
