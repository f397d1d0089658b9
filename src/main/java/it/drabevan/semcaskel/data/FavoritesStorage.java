/*
 * Keeps the user's favorite release pages and routes as Base64-serialized entries in one JSON
 * object stored in App.shPrefs, and a second JSON object whose keys mark which favorites are also
 * kept offline. Pages use the key "idRelease_idPage" and routes use "route_id". The same keys
 * serve the offline set, the SEMCACache cleanup and the busy flag, and tile region ids follow a
 * parallel "RELEASE_ID_…_PAGE_ID_…" or "ROUTE_ID_…" scheme. Downloads check and set a single
 * LocalStorage busy flag; startMapDownload loads a Mapbox style pack and then a tile region for
 * the route's bounding box, updating one shared notification, and clears the flag when loading
 * ends. The favorites category is held in one static field that several screens can read.
 */
package it.drabevan.semcaskel.data;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mapbox.common.NetworkRestriction;
import com.mapbox.common.TileRegionLoadOptions;
import com.mapbox.common.TileStore;
import com.mapbox.common.TilesetDescriptor;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.GlyphsRasterizationMode;
import com.mapbox.maps.OfflineManager;
import com.mapbox.maps.StylePackLoadOptions;
import com.mapbox.maps.TilesetDescriptorOptions;

import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.service.DownloaderServiceHelper;
import it.drabevan.semcaskel.service.PageDownloaderService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static it.drabevan.android.midalib.helpers.SerializationHelpers.deserializeStringB64;
import static it.drabevan.android.midalib.helpers.SerializationHelpers.serializeStringB64;
import static it.drabevan.android.midalib.mapbox.BBoxHelper.forgePolygon;
import static it.drabevan.android.midalib.mapbox.BBoxHelper.mergeBBoxMy;
import static it.drabevan.semcaskel.data.App.APP_NAME;
import static it.drabevan.semcaskel.data.AppConfig.MAP_DEFAULT_LAYER;
import static it.drabevan.semcaskel.data.AppConfig.MAP_OFFLINE_MAXZ;
import static it.drabevan.semcaskel.data.AppConfig.MAP_OFFLINE_MINZ;

public class FavoritesStorage
{
    /**
     * Preference key for a JSON object that maps each favorite key to the Base64-serialized
     * ReleasePage or RouteLite.
     */
    private static final String FAVORITES_ROUTEPAGE_DB = "favoritesRoutes";
    /**
     * Preference key for a JSON object whose keys mark offline entries; the value stored is always
     * true, and only the key's presence is checked.
     */
    private static final String FAVORITES_OFFLINE_DB = "offlineFavRoutes";
    /**
     * Stays null until setFavoritesCategory is called; isFavoritesCatAvailable guards every read.
     */
    private static ContentCategory favoritesCat = null;

    public static boolean isFavoritesCatAvailable() {
        return (favoritesCat != null);
    }

    public static ContentCategory getFavoritesCategory() {
        return favoritesCat;
    }

    /**
     * cat must be non-null, because loadIcon is called on it right after it is stored; the icon
     * and markers are loaded once here so later readers get a ready category.
     */
    public static void setFavoritesCategory(Context ctx, ContentCategory cat) {
        favoritesCat = cat;
        favoritesCat.loadIcon(ctx.getResources());
        favoritesCat.loadMarker(ctx.getResources());
        favoritesCat.loadARMarker(ctx.getResources());
    }

    public static boolean isFavoritesCat(ContentCategory cat) {
        // Matches by slug rather than by identity; with no category set, the && short-circuits, so
        // cat is not dereferenced and the result is false.
        return (isFavoritesCatAvailable() && favoritesCat.slug.equals(cat.slug));
    }

    /**
     * Each toggle parses the whole stored JSON, adds or removes one key, then writes the string
     * back with apply(). For example, release 12 page 3 gives the key "12_3". Any exception,
     * including one from serialization, is only printed, and the stored preferences stay unchanged
     * because the write is the last step.
     */
    public static void toggleFavorite(ReleasePage page) {
        if (!FavoritesStorage.isFavorite(page))
        {
            try {
                JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
                db.put(page.getIdRelease() + "_" + page.getIdPage(), serializeStringB64(page));
                App.shPrefs.edit().putString(FAVORITES_ROUTEPAGE_DB, db.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
                db.remove(page.getIdRelease() + "_" + page.getIdPage());
                App.shPrefs.edit().putString(FAVORITES_ROUTEPAGE_DB, db.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Route keys carry the "route_" prefix, so route 3 ("route_3") never collides with a page key
     * such as "12_3" in the shared object.
     */
    public static void toggleFavorite(RouteLite routeLite) {
        if (!FavoritesStorage.isFavorite(routeLite))
        {
            try {
                JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
                db.put("route_" + routeLite.getId(), serializeStringB64(routeLite));
                App.shPrefs.edit().putString(FAVORITES_ROUTEPAGE_DB, db.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
                db.remove("route_" + routeLite.getId());
                App.shPrefs.edit().putString(FAVORITES_ROUTEPAGE_DB, db.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A malformed stored string counts as "not a favorite" instead of throwing.
     */
    public static boolean isFavorite(ReleasePage page)
    {
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
            return db.has(page.getIdRelease() + "_" + page.getIdPage());
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isFavorite(RouteLite routeLite)
    {
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));
            return db.has("route_" + routeLite.getId());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Only the offline flag is written; favorite status is not checked here, but isPageOffline
     * requires both.
     */
    public static void setPageOffline(ReleasePage page, boolean set) {
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_OFFLINE_DB, "{}"));
            if (set)
                db.put(page.getIdRelease() + "_" + page.getIdPage(), true);
            else
                db.remove(page.getIdRelease() + "_" + page.getIdPage());
            App.shPrefs.edit().putString(FAVORITES_OFFLINE_DB, db.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setRouteOffline(RouteLite routeLite, boolean set) {
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_OFFLINE_DB, "{}"));
            if (set)
                db.put("route_" + routeLite.getId(), true);
            else
                db.remove("route_" + routeLite.getId());
            App.shPrefs.edit().putString(FAVORITES_OFFLINE_DB, db.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A page counts as offline only if it is also a favorite, so removing a favorite hides its
     * offline flag without deleting it.
     */
    public static boolean isPageOffline(ReleasePage page)
    {
        if (!isFavorite(page)) return false;

        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_OFFLINE_DB, "{}"));
            return db.has(page.getIdRelease() + "_" + page.getIdPage());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPageOffline(RouteLite routeLite)
    {
        if (!isFavorite(routeLite)) return false;

        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_OFFLINE_DB, "{}"));
            return db.has("route_" + routeLite.getId());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the raw deserialized entries, both pages and routes, in the JSONObject's key order,
     * which is not guaranteed. For each entry it also loads the category graphics of the route, or
     * of the page's route content. A JSONException stops the loop and returns the entries gathered
     * so far.
     */
    public static List<Object> getFavorites(Context ctx)
    {
        List<Object> favorites = new ArrayList<>();
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));

            Iterator<String> it = db.keys();
            while (it.hasNext()) {
                String key = it.next();

                Object entry = deserializeStringB64(db.getString(key));
                favorites.add(entry);

                // entry is unwrapped only to reach the route for graphics loading; the list
                // already holds the page itself.
                if (entry instanceof ReleasePage)
                    entry = ((ReleasePage)entry).getContent();

                if (entry instanceof RouteLite)
                {
                    RouteLite cont = (RouteLite)entry;
                    if (cont.getCategory() != null)
                        cont.getCategory().loadAllGraphic(ctx.getResources());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return favorites;
    }

    /**
     * Unlike getFavorites, pages are replaced by their RouteLite content, and pages whose content
     * is not a RouteLite are dropped.
     */
    public static List<RouteLite> getFavoritesRoutes(Context ctx)
    {
        List<RouteLite> favorites = new ArrayList<>();
        try {
            JSONObject db = new JSONObject(App.shPrefs.getString(FAVORITES_ROUTEPAGE_DB, "{}"));

            Iterator<String> it = db.keys();
            while (it.hasNext()) {
                String key = it.next();

                Object entry = deserializeStringB64(db.getString(key));

                if (entry instanceof ReleasePage)
                    entry = ((ReleasePage)entry).getContent();

                if (entry instanceof RouteLite)
                {
                    favorites.add((RouteLite)entry);
                    RouteLite cont = (RouteLite)entry;
                    if (cont.getCategory() != null)
                        cont.getCategory().loadAllGraphic(ctx.getResources());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return favorites;
    }

    /**
     * Filters getFavorites through the offline set. Each isPageOffline call re-reads and re-parses
     * both preference strings, so the work grows with the number of favorites.
     */
    public static List<Object> getOfflines(Context ctx) {
        List<Object> offlines = new ArrayList<>();
        for (Object fav : getFavorites(ctx)) {
            if (fav instanceof ReleasePage)
            {
                if (isPageOffline((ReleasePage) fav))
                    offlines.add(fav);
            }
            else
            if (fav instanceof RouteLite)
            {
                if (isPageOffline((RouteLite) fav))
                    offlines.add(fav);
            }
        }
        return offlines;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; "no" leaves everything untouched, and
     * onComplete runs only on the "yes" path.
     */
    public static void startPageDeleteUI(Context ctx, Object favpage, Runnable onComplete) {
        new AlertDialog.Builder(ctx)
                .setCancelable(false)
                .setTitle(R.string.fav_offline_delete_title)
                .setMessage(R.string.fav_offline_delete_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    startPageDelete(ctx, favpage, onComplete);
                    Toast.makeText(ctx, R.string.fav_offline_delete_done, Toast.LENGTH_SHORT).show();
                })
                .create().show();
    }

    /**
     * Dispatches on the runtime type; any other type is ignored and onComplete never runs.
     */
    public static void startPageDelete(Context ctx, Object favpage, Runnable onComplete)
    {
        if (favpage instanceof ReleasePage)
            startPageDelete(ctx, (ReleasePage)favpage, onComplete);
        else
        if (favpage instanceof RouteLite)
            startRouteDelete(ctx, (RouteLite)favpage, onComplete);
    }

    /**
     * The offline flag is cleared, then the cache for the same key, then the tile region, and only
     * then the callback runs. The favorite entry itself is kept.
     */
    private static void startPageDelete(Context ctx, ReleasePage page, Runnable onComplete) {
        FavoritesStorage.setPageOffline(page, false);
        SEMCACache.cleanCache(ctx, page.getIdRelease() + "_" + page.getIdPage());

        startMapDelete(page, onComplete);
    }

    private static void startRouteDelete(Context ctx, RouteLite rl, Runnable onComplete) {
        FavoritesStorage.setRouteOffline(rl, false);
        SEMCACache.cleanCache(ctx, "route_" + rl.getId());

        startMapDelete(rl, onComplete);
    }

    /**
     * The region ids must match the regionid built in startMapDownload, or nothing is removed. No
     * completion callback is passed to removeTileRegion, and onComplete runs as soon as the call
     * returns.
     */
    public static void startMapDelete(Object favpage, Runnable onComplete) {
        TileStore store = TileStore.create();

        if (favpage instanceof ReleasePage) {
            ReleasePage page = (ReleasePage)favpage;
            store.removeTileRegion("RELEASE_ID_" + page.getIdRelease() + "_PAGE_ID_" + page.getIdPage());
        }
        else
        if (favpage instanceof RouteLite) {
            RouteLite rl = (RouteLite)favpage;
            store.removeTileRegion("ROUTE_ID_" + rl.getId());
        }

        if (onComplete != null)
            onComplete.run();
    }

    /**
     * Only one download at a time. The LocalStorage flag is set by startMapDownload and cleared
     * when a tile region load finishes or the style pack fails to load.
     */
    public static void startPageDownloadUI(Context ctx, Object favpage, Runnable onComplete)
    {
        // When busy, only a toast is shown: no dialog appears and onComplete is not run.
        if (!LocalStorage.isSomethingDownloading())
        {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.fav_offline_start_title)
                    .setMessage(R.string.fav_offline_start_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (favpage instanceof ReleasePage)
                            FavoritesStorage.startPageDownload(ctx, (ReleasePage)favpage);
                        else if (favpage instanceof RouteLite)
                            FavoritesStorage.startRouteDownload(ctx, (RouteLite)favpage);
                        // onComplete and the toast run right after the service is started, not
                        // when the download finishes.
                        if (onComplete != null)
                            onComplete.run();
                        Toast.makeText(ctx, R.string.dw_start_toast, Toast.LENGTH_LONG).show();
                    })
                    .create().show();

        }
        else
        {
            Toast.makeText(ctx, R.string.dw_busy_alert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Derives the bounding box, key, title and region id either from a page whose content is a
     * RouteLite or from a route directly. Any other input leaves key null, and the method returns
     * before the busy flag is set.
     */
    public static void startMapDownload(Context ctx, Object favpage)
    {
        CoordinateBounds bbox = null;
        String key = null;
        String title = null;
        String regionid = "";
        if (favpage instanceof ReleasePage) {
            ReleasePage page = (ReleasePage)favpage;
            if (page.getContent() instanceof RouteLite) {
                RouteLite rl = (RouteLite) page.getContent();
                // The bounding box is merged from the route's track points and later becomes the
                // tile region polygon.
                bbox = mergeBBoxMy(rl.getTrackPoints(ctx, false));
                title = rl.getTitle();
                key = page.getIdRelease() + "_" + page.getIdPage();
                regionid = "RELEASE_ID_" + page.getIdRelease() + "_PAGE_ID_" + page.getIdPage();
            }
        }
        else
        if (favpage instanceof RouteLite) {
            RouteLite rl = (RouteLite)favpage;
            bbox = mergeBBoxMy(rl.getTrackPoints(ctx, false));
            title = rl.getTitle();
            key = "route_" + rl.getId();
            regionid = "ROUTE_ID_" + rl.getId();
        }

        if (key == null)
            return;

        // The flag is set before any asynchronous work starts, so a second startPageDownloadUI
        // call made during loading sees the app as busy.
        LocalStorage.setSomethingDownloading(key);

        StylePackLoadOptions options = new StylePackLoadOptions.Builder()
                .glyphsRasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                .build();

        OfflineManager offlineManager = new OfflineManager();
        // Tiles come from the default map style, limited to the MAP_OFFLINE_MINZ to
        // MAP_OFFLINE_MAXZ zoom range cast to byte.
        TilesetDescriptor tileset = offlineManager
                .createTilesetDescriptor(
                        new TilesetDescriptorOptions.Builder()
                                .styleURI(MAP_DEFAULT_LAYER)
                            .minZoom((byte)MAP_OFFLINE_MINZ)
                            .maxZoom((byte)MAP_OFFLINE_MAXZ)
                            .build()
                );

        // acceptExpired keeps tiles that are already stored even if expired, and
        // NetworkRestriction.NONE lets the load use any network type.
        TileRegionLoadOptions trlOptions = new TileRegionLoadOptions.Builder()
                .geometry(forgePolygon(bbox))
                .descriptors(Collections.singletonList(tileset))
                .acceptExpired(true)
                .networkRestriction(NetworkRestriction.NONE)
                .build();

        // The load is posted to the main looper, so it begins only after this method has returned.
        final Handler handler = new Handler(Looper.getMainLooper());

        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so the channel is created on those
        // versions before the first notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannelHelper.create(
                    DownloaderServiceHelper.NOTIFICATION_CHANNEL,
                    APP_NAME,
                    NotificationManager.IMPORTANCE_LOW));
        }

        // The cancel action opens the abort intent for this favorite. FLAG_CANCEL_CURRENT replaces
        // any earlier pending intent with the same request code. favpage must implement
        // Serializable, or this cast throws.
        PendingIntent notIntent = PendingIntent.getActivity(ctx, 0,
                AborterReceiver.getMapAbort(ctx, (Serializable)favpage),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // title and regionid are reassigned above, so effectively final copies are needed for the
        // lambdas to capture them.
        String titleFinal = title;
        String regionidFinal = regionid;
        // -1 shows an indeterminate bar until the first tile progress report arrives.
        mapnotOngoing(ctx, titleFinal, -1, notIntent, manager);

        // The style pack is loaded first, then the tile region covering the route's bounding box
        handler.post(() -> {
            // The style pack must load successfully before any tiles are requested; its progress
            // reports are ignored.
            offlineManager.loadStylePack(MAP_DEFAULT_LAYER, options, (progress) -> {
            }, (expected) -> {
                if (expected.isValue()) {
                    TileStore tileStore = TileStore.create();
                    tileStore.loadTileRegion(regionidFinal, trlOptions, (progress) -> {
                        double percentage;
                        // Example: 150 of 600 resources completed gives 25.0, shown as 25. A
                        // negative required count gives 0. A required count of 0 gives NaN, which
                        // Math.round turns into 0.
                        if (progress.getRequiredResourceCount() >= 0)
                            percentage = progress.getCompletedResourceCount() * 100.0 / progress.getRequiredResourceCount();
                        else
                            percentage = 0.0;

                        mapnotOngoing(ctx, titleFinal,
                                (int)Math.round(percentage), notIntent, manager);
                    }, (tileRegionEnd) -> {
                        // Any tile region error is reported with the "overflowed" text. The busy
                        // flag is cleared in both branches, which ends the single-download lock.
                        if (tileRegionEnd.isValue()) {
                            mapnotCompleted(ctx, titleFinal, manager);
                        } else {
                            mapnotFullTileFailed(ctx, titleFinal, manager);
                        }
                        LocalStorage.setSomethingDownloading(null);
                    });
                } else {
                    // A style pack failure skips the tile load entirely and releases the busy flag
                    // here.
                    mapnotFailed(ctx, titleFinal, manager);
                    LocalStorage.setSomethingDownloading(null);
                }
            });
        });
    }

    /**
     * The page is packed by PageDownloaderService.forgeArguments and passed under
     * BUNDLE_IDENTIFIER; startRouteDownload does the same for a route.
     */
    private static void startPageDownload(Context ctx, ReleasePage page)
    {
        Intent intent = new Intent(ctx, PageDownloaderService.class);
        intent.putExtra(PageDownloaderService.BUNDLE_IDENTIFIER, PageDownloaderService.forgeArguments(page));
        ctx.startService(intent);
    }

    private static void startRouteDownload(Context ctx, RouteLite route)
    {
        Intent intent = new Intent(ctx, PageDownloaderService.class);
        intent.putExtra(PageDownloaderService.BUNDLE_IDENTIFIER, PageDownloaderService.forgeArguments(route));
        ctx.startService(intent);
    }

    /**
     * Removes whichever map notification is showing, since they all share NOTIFICATION_ID.
     */
    public static void mapnotClear(Context ctx) {
        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
    }

    /**
     * Every call replaces the previous notification because the id is shared. The notification is
     * ongoing, so the user cannot swipe it away during the download.
     */
    public static void mapnotOngoing(Context ctx, String title, int progress, PendingIntent stopIntent, NotificationManager manager) {
        Notification.Builder bld = new Notification.Builder(ctx)
                .setContentTitle(APP_NAME)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(ctx.getString(R.string.map_dw_svc_title, "'" + title + "'"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        ctx.getString(android.R.string.cancel), stopIntent)
                .setOngoing(true);

        // -1 means indeterminate; any other value is drawn against a maximum of 100.
        if (progress == -1)
            bld.setProgress(100, 0, true);
        else
            bld.setProgress(100, progress,false);

        // The channel id is set only on Android O and later, where the channel was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            bld.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);

        manager.notify(DownloaderServiceHelper.NOTIFICATION_ID, bld.build());
    }

    /**
     * The ongoing notification is cancelled first, and a dismissable one is posted with no
     * progress bar; mapnotFailed and mapnotFullTileFailed follow the same pattern with their own
     * text and icon.
     */
    public static void mapnotCompleted(Context ctx, String title, NotificationManager manager) {
        Notification.Builder bld = new Notification.Builder(ctx)
                .setContentTitle(APP_NAME)
                .setContentText(ctx.getString(R.string.map_dw_svc_title_done, "'" + title + "'"))
                .setSmallIcon(R.drawable.not_map)
                .setProgress(0, 0,false)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            bld.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);

        manager.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
        manager.notify(DownloaderServiceHelper.NOTIFICATION_ID, bld.build());
    }

    public static void mapnotFailed(Context ctx, String title, NotificationManager manager) {
        Notification.Builder bld = new Notification.Builder(ctx)
                .setContentTitle(APP_NAME)
                .setContentText(ctx.getString(R.string.map_dw_svc_title_stopped, "'" + title + "'"))
                .setSmallIcon(R.drawable.not_failed)
                .setProgress(0, 0,false)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            bld.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);

        manager.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
        manager.notify(DownloaderServiceHelper.NOTIFICATION_ID, bld.build());
    }

    /**
     * Shown when the style pack loaded but the tile region load ended with an error.
     */
    public static void mapnotFullTileFailed(Context ctx, String title, NotificationManager manager) {
        Notification.Builder bld = new Notification.Builder(ctx)
                .setContentTitle(APP_NAME)
                .setContentText(ctx.getString(R.string.map_dw_svc_title_overflowed, "'" + title + "'"))
                .setSmallIcon(R.drawable.not_failed)
                .setProgress(0, 0,false)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            bld.setChannelId(DownloaderServiceHelper.NOTIFICATION_CHANNEL);

        manager.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
        manager.notify(DownloaderServiceHelper.NOTIFICATION_ID, bld.build());
    }
}
