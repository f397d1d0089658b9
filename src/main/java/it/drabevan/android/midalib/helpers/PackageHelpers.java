// Stand-in for midalib's PackageHelpers (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class PackageHelpers {

    /** Launches the app when it is installed, otherwise opens its page in the store. */
    public static void startStoreOrApp(Activity activity, String packageName) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            if (launch != null)
                activity.startActivity(launch);
            else
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            IntentHelper.openWeb(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
