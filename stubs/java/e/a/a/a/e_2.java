// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;
import android.util.DisplayMetrics;

public class e_2 {
    private final Context context;

    public e_2(Context context) {
        this.context = context;
    }

    /** The display size as "WIDTHxHEIGHT" in pixels. */
    public String a() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
