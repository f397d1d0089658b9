/*
 * Wraps NotificationChannel construction so callers can create a channel from id, name and
 * importance.
 */
package it.drabevan.semcaskel.data;

import android.app.NotificationChannel;

public final class NotificationChannelHelper
{
    public static NotificationChannel create(String id, CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }
}
