// Stand-in for midalib's HardwareHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class HardwareHelper {

    /** Width of the display in pixels. */
    public static int getDisplayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isDeviceOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    /** Software layer for views that draw what hardware acceleration cannot. */
    public static void forceDisableHwAcceleration(View v) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
