/*
 * Turns server JSON for release pages, contents and static pages into ordered lists of (cache
 * type, URL) pairs to download, and posts the download notification in its ongoing, completed and
 * failed states. The three parsers return null for null input or for any exception, and otherwise
 * a list that may be empty. URLs are built through SEMCAInterface, and several entries depend on
 * AppConfig feature flags. The notification methods share one channel and one id, so each post
 * replaces the previous one; on Android O and later, initNotChannel must run first so that the
 * channel exists.
 */
package it.drabevan.semcaskel.service;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// classe di supporto per il download di contenuti
public class DownloaderServiceHelper {
    /**
     * All three notification states use this id, so completed or failed replaces the ongoing
     * progress notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 200;
    /**
     * Used both as the channel id when the channel is created and as the channel of every builder
     * below.
     */
    public static final String NOTIFICATION_CHANNEL = "SEMCAAppSkel";

    // parsa il JSONObject della route per estrarre gli URL da scaricare (la risposta del server è corretta)
    static List<Pair<DownloaderCallCacheType, String>> parseReleasePage(String idPub, JSONObject jObject) {
        // A null input gives null rather than an empty list, so callers can tell "nothing to
        // parse" from "nothing to download".
        if (jObject == null) return null;
        // Any exception while reading, for example from a missing array or an entry that is not an
        // object, discards the partial list and the method returns null.
        try {
            List<Pair<DownloaderCallCacheType, String>> ret = new ArrayList<>();
            // The "page" block adds its images, then the per-type extras, then the track. A track
            // that is absent or JSON null reads as "null" through optString's fallback and is
            // skipped.
            if (jObject.optJSONObject("page") != null) {
                // immagine "main"
                JSONObject page = jObject.optJSONObject("page");
                // Each image id becomes one IMAGE entry, in array order.
                if (page.optJSONArray("images") != null) {
                    JSONArray images = page.optJSONArray("images");
                    for (int i = 0; i < images.length(); i++)
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getImageURL(images.optString(i))));
                }
                // caso "route" o "freepage"
                if ("route".equals(page.optString("contentType"))) {
                    // segnalazioni
                    if (AppConfig.FEAT_ISSUE_ROUTE)
                        ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getContentIssuesURL(page.optString("contentId"))));
                    // direzioni
                    if (AppConfig.FEAT_DIRECTION_ROUTE)
                        ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getRouteDirectionsURL(page.optString("contentId"))));
                } else if ("freepage".equals(page.optString("contentType"))) {
                    // immagini (contenuto della freepage)
                    JSONArray items = page.optJSONArray("items");
                    for (int i = 0; i < items.length(); i++)
                        if ("image".equals(items.optJSONObject(i).optString("type")))
                            ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getImageURL(items.optJSONObject(i).optString("image"))));
                }
                // caso route con tracciato
                if (!"null".equals(page.optString("track", "null")))
                    ret.add(new Pair<>(DownloaderCallCacheType.TRACK, SEMCAInterface.getAssetURL(page.optString("track"))));
            }
            // caso route con contenuti o cartella
            if (jObject.optJSONArray("children") != null) {
                // Each child can add up to three entries: an icon for its type, an icon for its
                // iconType, and one JSON release page chosen by contentType. For example, a
                // "route" child with both fields set gives two IMAGE entries and one JSON entry.
                JSONArray children = jObject.optJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.optJSONObject(i);
                    // icona (tipo)
                    if (!StringUtils.isEmpty(child.optString("type")))
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, MyViewHelper.getURLCustomType(child.optString("type"), child.optString("iconType"))));
                    // This is tested separately from the type icon, so a child with both fields
                    // adds both URLs.
                    if (!StringUtils.isEmpty(child.optString("iconType")))
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getIconURL(child.optString("iconType"))));
                    // releasePage di tipo "route"
                    if ("route".equals(child.optString("contentType")))
                        ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getReleasePageURL(idPub, child.optString("idPage"),
                                AppConfig.FEAT_REVIEW_ROUTE, AppConfig.FEAT_ISSUE_ROUTE, false)));
                    // releasePage di tipo "point"
                    else if ("point".equals(child.optString("contentType")) || "service".equals(child.optString("contentType")))
                        ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getReleasePageURL(idPub, child.optString("idPage"),
                                AppConfig.FEAT_REVIEW_POINT, false)));
                    // releasePage di tipo "freepage"
                    else if ("freepage".equals(child.optString("contentType")))
                        ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getReleasePageURL(idPub, child.optString("idPage"), false, false, false)));
                }
            }
            // caso route con direzioni (elenco dei matching POI)
            if (jObject.optJSONArray("directions") != null) {
                // Only each match's iconSimple icon is cached from the directions list; the other
                // fields of a match are not used.
                JSONArray dirs = jObject.optJSONArray("directions");
                for (int i = 0; i < dirs.length(); i++) {
                    JSONObject match = dirs.optJSONObject(i);
                    if (!StringUtils.isEmpty(match.optString("iconSimple")))
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getIconURL(match.optString("iconSimple"))));
                }
            }
            // Entries are not de-duplicated, so the same URL can appear more than once when
            // several children share an icon.
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // parsa il contenuto (route/landing) per identificare tutte le risorse da scaricare (la risposta del server è corretta)
    static List<Pair<DownloaderCallCacheType, String>> parseContent(JSONObject jObject) {
        // Unlike parseReleasePage, this reads a bare content object with no "page" wrapper. The
        // issues and directions URLs are added on the feature flags alone, without checking
        // contentType, and a track reading "null" is skipped as above.
        if (jObject == null) return null;
        try {
            List<Pair<DownloaderCallCacheType, String>> ret = new ArrayList<>();
            // immagini
            JSONArray images = jObject.optJSONArray("images");
            // Missing images are allowed here and contribute nothing.
            if (images != null) {
                for (int i = 0; i < images.length(); i++)
                    ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getImageURL(images.optString(i))));
            }
            // segnalazioni
            if (AppConfig.FEAT_ISSUE_ROUTE)
                ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getContentIssuesURL(jObject.optString("contentId"))));
            // direzioni (POI partenza)
            if (AppConfig.FEAT_DIRECTION_ROUTE)
                ret.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getRouteDirectionsURL(jObject.optString("contentId"))));
            // tracciato
            if (!"null".equals(jObject.optString("track", "null")))
                ret.add(new Pair<>(DownloaderCallCacheType.TRACK, SEMCAInterface.getAssetURL(jObject.optString("track"))));
            // direzioni
            if (jObject.optJSONArray("directions") != null) {
                JSONArray dirs = jObject.optJSONArray("directions");
                for (int i = 0; i < dirs.length(); i++) {
                    JSONObject match = dirs.optJSONObject(i);
                    if (!StringUtils.isEmpty(match.optString("iconSimple")))
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getIconURL(match.optString("iconSimple"))));
                }
            }
            // Order of the result: images, issues, directions, track, then direction icons.
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // parsa la pagina statica eventuali componenti correlate da scaricare
    static List<Pair<DownloaderCallCacheType, String>> parseStaticPage(JSONObject jObject) {
        // Null input gives null; a missing "page" or "items" gives an empty list.
        if (jObject == null) return null;
        try {
            List<Pair<DownloaderCallCacheType, String>> ret = new ArrayList<>();
            JSONArray jItems = jObject.optJSONObject("page") == null ? null : jObject.optJSONObject("page").optJSONArray("items");
            if (jItems != null) {
                for (int i = 0; i < jItems.length(); i++) {
                    // Unlike the opt calls elsewhere, getJSONObject throws on a non-object item,
                    // which makes the whole method return null.
                    JSONObject item = jItems.getJSONObject(i);
                    // pre-carica l'immagine (se c'è)
                    String imgId = item.optString("image");
                    // One image entry is added per item that has an image, whatever the item's type.
                    if (!StringUtils.isEmpty(imgId))
                        ret.add(new Pair<>(DownloaderCallCacheType.IMAGE, SEMCAInterface.getImageURL(imgId)));
                }
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // inizializza il canale notifiche
    static void initNotChannel(NotificationManagerCompat manager) {
        // crea il channel notifiche
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from Android O, so older versions post without creating one. The
            // channel uses default importance, with the app name as its visible name.
            NotificationChannelCompat channel = new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(App.APP_NAME)
                    .setDescription("Notification channel")
                    .build();
            manager.createNotificationChannel(channel);
        }
    }

    // crea la notifica (ongoing)
    static void createNotOngoing(Context context, String title, int percentage, PendingIntent stopIntent, NotificationManagerCompat manager) {
        // setup
        String STRTITLE = context.getString(R.string.pubb_dw_svc_title, "'" + title + "'");
        // The title argument is wrapped in single quotes before being placed into the format
        // string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        // The notification cannot be swiped away while ongoing; its cancel action fires
        // stopIntent. The indeterminate progress set here is replaced just below.
        builder.setContentTitle(App.APP_NAME)
                .setOnlyAlertOnce(true) // Shows notification once, even though its sent repeatedly.
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(STRTITLE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(STRTITLE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(android.R.string.cancel), stopIntent) // action posta l'intent della notifica
                .setOngoing(true)
                .setProgress(100, 0, true);
        // -1 means indeterminate; any other value is used as-is on a scale of 100. For example, 42
        // gives a bar at 42 of 100.
        if (percentage == -1) {
            builder.setProgress(100, 0, true);
        } else {
            builder.setProgress(100, percentage, false);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    // crea la notifica (completed)
    static void createNotCompleted(Context context, String title, NotificationManagerCompat manager) {
        // setup
        String STRTITLE = context.getString(R.string.pubb_dw_svc_title_done, "'" + title + "'");
        // setProgress(0, 0, false) removes the bar, and since the notification is no longer
        // ongoing, the user can dismiss it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentText(STRTITLE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(STRTITLE))
                .setSmallIcon(R.drawable.ic_downloaded)
                .setProgress(0, 0, false)
                .setOngoing(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);
        }
        // The ongoing notification is cancelled first, then the final one is posted fresh under
        // the same id.
        manager.cancel(NOTIFICATION_ID);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    // crea la notifica (failed)
    static void createNotFailed(Context context, String title, NotificationManagerCompat manager) {
        // setup
        String STRTITLE = context.getString(R.string.pubb_dw_svc_title_stopped, "'" + title + "'");
        // Built the same way as the completed notification, with a different text and icon, so a
        // stopped download also ends with a dismissible notification and no progress bar.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentText(STRTITLE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(STRTITLE))
                .setSmallIcon(R.drawable.not_failed)
                .setProgress(0, 0, false)
                .setOngoing(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);
        }
        // Cancelling first removes the ongoing notification before the failure notice replaces it
        // under the same id.
        manager.cancel(NOTIFICATION_ID);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

}
