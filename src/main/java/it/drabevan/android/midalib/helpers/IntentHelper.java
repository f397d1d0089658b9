// Stand-in for midalib's IntentHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

public class IntentHelper {

    /** An insert-event intent for the calendar app, to be started by the caller. */
    public static Intent addCalendar(String title, String description, String location, Calendar begin, Calendar end) {
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
    }

    /** Shows the number and opens the dialer with it once the user confirms. */
    public static void askAndCallNumber(Activity activity, String phone) {
        new AlertDialog.Builder(activity)
                .setTitle(phone)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))))
                .show();
    }

    public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(s.service.getClassName()))
                return true;
        return false;
    }

    /** A chooser for sharing title and url, with the image when given; started by the caller. */
    public static Intent launchShare(Activity activity, String title, String url, Uri image) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, url != null ? title + "\n" + url : title);
        if (image != null) {
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            send.setType("text/plain");
        return Intent.createChooser(send, title);
    }

    public static void openEmail(Activity activity, String to, String subject) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                .putExtra(Intent.EXTRA_SUBJECT, subject));
    }

    public static void openMap(Activity activity, double lat, double lng) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng)));
    }

    /** Turn-by-turn navigation to the point; a plain map when no navigator is installed. */
    public static void openNavigatorTo(Activity activity, double lat, double lng) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng)));
        } catch (ActivityNotFoundException e) {
            openMap(activity, lat, lng);
        }
    }

    /** Opens the link in the browser; an address without a scheme is taken as http. */
    public static void openWeb(Activity activity, String url) {
        if (url == null || url.trim().isEmpty())
            return;
        url = url.trim();
        if (Uri.parse(url).getScheme() == null)
            url = "http://" + url;
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
