// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;

public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    /** The app's package name. */
    public String a() {
        return context.getPackageName();
    }

    /** The app's label. */
    public String b() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
