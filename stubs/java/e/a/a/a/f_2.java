// Stand-in for a class of a device-information library that cannot be named with certainty:
// it returns real values of this device.
package e.a.a.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class f_2 {
    private final Context context;

    public f_2(Context context) {
        this.context = context;
    }

    private NetworkInfo active() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The active network's type name, or "" when none is connected. */
    public String a() {
        NetworkInfo info = active();
        return info == null ? "" : info.getTypeName();
    }

    /** The active network's extra information (such as the Wi-Fi name), or "" when none. */
    public String b() {
        NetworkInfo info = active();
        return info == null || info.getExtraInfo() == null ? "" : info.getExtraInfo();
    }
}
