/*
 * Keeps the device's record of downloaded releases and their offline maps, and drives the dialogs
 * that download or delete them. Both records live in shared preferences as JSON strings: one maps
 * a release id to its cover, title and map flag, the other maps a map id to true. Every write
 * parses the whole string, changes one key, writes it back and then notifies each entry in
 * offlineObservers. A "wip_download" preference marks a download in progress and blocks the
 * download dialog. Map tiles sit in the Mapbox tile store under
 * "RELEASE_ID_<release>_PAGE_ID_<map>", which is how deleting a release finds its maps.
 */
package it.drabevan.semcaskel.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.mapbox.common.NetworkRestriction;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileRegionLoadOptions;
import com.mapbox.common.TileStore;
import com.mapbox.common.TilesetDescriptor;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.GlyphsRasterizationMode;
import com.mapbox.maps.OfflineManager;
import com.mapbox.maps.StylePackLoadOptions;
import com.mapbox.maps.TilesetDescriptorOptions;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.service.DownloaderServiceHelper;
import it.drabevan.semcaskel.service.ReleaseDownloaderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

    /**
     * Preference key of the JSON object that maps release ids to their stored summary.
     */
    private static final String OFFLINE_RELEASE_DB = "offlineReleases";
    /**
     * Registered from outside this class. Each listed observer is called after every successful
     * write to either record.
     */
    public static List<DataSetObserver> offlineObservers = new ArrayList<>();
    /**
     * Preference key of the JSON object of downloaded maps, keyed by map id alone, without the
     * release id.
     */
    private static final String OFFLINE_MAPS = "offlineMaps";

    /**
     * Any stored value counts as busy, for example "42_7" written by startMapDownload. The flag is
     * cleared by storing null.
     */
    public static boolean isSomethingDownloading() {
        return App.shPrefs.getString("wip_download", null) != null;
    }

    /**
     * apply writes to disk in the background, but later getString calls see the new value at once,
     * so isSomethingDownloading reflects it immediately.
     */
    public static void setSomethingDownloading(String child) {
        App.shPrefs.edit().putString("wip_download", child).apply();
    }

    /**
     * Adds or overwrites the entry for this release, for example
     * {"42":{"cover":…,"title":…,"dwMap":false}}, taking the cover from the first image. If a
     * JSONException occurs, nothing is saved and no observer is notified.
     */
    public static void setInstalledRelease(Release relPage) {

        JSONObject dataJO;
        try {
            dataJO = new JSONObject(App.shPrefs.getString(OFFLINE_RELEASE_DB, "{}"));
            JSONObject relJO = new JSONObject();
            relJO.put("cover", relPage.getImages()[0]);
            relJO.put("title", relPage.getTitle());
            relJO.put("dwMap", false);
            dataJO.put(relPage.getId(), relJO);
            App.shPrefs.edit().putString(OFFLINE_RELEASE_DB, dataJO.toString()).apply();
            notifyObservers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a tile region finishes loading. A repeated call for the same map id leaves a
     * single entry.
     */
    public static void setInstalledMap(String relPageId) {
        try {
            JSONObject dataJO = new JSONObject(App.shPrefs.getString(OFFLINE_MAPS, "{}"));
            dataJO.put(relPageId, true);
            App.shPrefs.edit().putString(OFFLINE_MAPS, dataJO.toString()).apply();
            notifyObservers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing an id that is not present leaves the object unchanged, but the string is still
     * rewritten and the observers are still notified.
     */
    private static void setUninstalledRelease(String id) {
        JSONObject dataJO;
        try {
            dataJO = new JSONObject(App.shPrefs.getString(OFFLINE_RELEASE_DB, "{}"));
            dataJO.remove(id);
            App.shPrefs.edit().putString(OFFLINE_RELEASE_DB, dataJO.toString()).apply();
            notifyObservers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void setUninstalledMap(String relPageId) {
        try {
            JSONObject dataJO = new JSONObject(App.shPrefs.getString(OFFLINE_MAPS, "{}"));
            dataJO.remove(relPageId);
            App.shPrefs.edit().putString(OFFLINE_MAPS, dataJO.toString()).apply();
            notifyObservers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Observers run in list order on the thread that performed the write.
     */
    private static void notifyObservers() {
        for (DataSetObserver o : offlineObservers) {
            o.onChanged();
        }
    }

    /**
     * Returns false when the stored string cannot be parsed, just as it does when the id is
     * absent.
     */
    public static boolean isReleaseOffline(String id) {
        try {
            return new JSONObject(App.shPrefs.getString(OFFLINE_RELEASE_DB, "{}")).has(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isMapOffline(String relPageId) {
        try {
            return new JSONObject(App.shPrefs.getString(OFFLINE_MAPS, "{}")).has(relPageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static List<Pair<String, String>> getInstalleds() {
        List<Pair<String, String>> installeds = new ArrayList<>();
        try {
            JSONObject releaseDataJO = new JSONObject(App.shPrefs.getString(OFFLINE_RELEASE_DB, "{}"));
            Iterator<String> keys = releaseDataJO.keys();

            // If an entry lacks "title", the exception ends the loop before the sort, and the
            // pairs collected so far are returned in key order.
            while (keys.hasNext()) {
                String key = keys.next();
                installeds.add(new Pair<>(key, releaseDataJO.getJSONObject(key).getString("title")));
            }
            // String.compareTo is case-sensitive, so titles "b", "A" and "a" come out as "A", "a",
            // "b".
            Collections.sort(installeds, (o1, o2) -> (o1.second).compareTo(o2.second));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return installeds;
    }

    /**
     * Returns null when the id is absent or the stored string cannot be parsed.
     */
    public static JSONObject getInstalledDetail(String relId) {
        try {
            JSONObject releaseDataJO = new JSONObject(App.shPrefs.getString(OFFLINE_RELEASE_DB, "{}"));
            return releaseDataJO.getJSONObject(relId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds release summaries in the title order given by getInstalleds, using each stored cover.
     */
    public static List<ReleaseLite> getOfflineReleases() {
        List<ReleaseLite> ret = new ArrayList<>();
        for (Pair<String, String> q : getInstalleds()) {
            JSONObject detail = getInstalledDetail(q.first);
            ReleaseLite releaseLite = new ReleaseLite(q.first, q.second, null, detail.optString("cover"), false, false, "offline");
            // optInt yields 0 for a missing key, and setInstalledRelease writes neither count, so
            // entries stored by it report zero routes and zero points.
            releaseLite.setMetaCounts(detail.optInt("routes_number"), detail.optInt("pois_number"));
            ret.add(releaseLite);
        }
        return ret;
    }

    /**
     * On confirmation, drops the release record and its cached content, then offers to delete each
     * map tile region stored for it.
     */
    public static void startReleaseDeleteUI(Context context, String id, Runnable mainFire) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_confirm_title))
                .setMessage(context.getString(R.string.ofd_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    setUninstalledRelease(id);
                    SEMCACache.cleanCache(context, id);
                    // Asks about each map stored for this release.
                    String prefix = "RELEASE_ID_" + id + "_PAGE_ID_";
                    // The region list arrives asynchronously and is posted to the main looper so
                    // the follow-up dialogs are built on the UI thread. For release "42", region
                    // "RELEASE_ID_42_PAGE_ID_7" opens a dialog for map "7"; the underscore after
                    // the id keeps release "4" from matching it.
                    TileStore.create().getAllTileRegions(regions -> new Handler(Looper.getMainLooper()).post(() -> {
                        if (regions.isValue())
                            for (TileRegion region : regions.getValue())
                                if (region.getId().startsWith(prefix))
                                    startMapDeleteUI(context, id, region.getId().substring(prefix.length()), null);
                    }));
                    // Runs right away, without waiting for the region listing, so map dialogs may
                    // appear after the caller has already refreshed.
                    if (mainFire != null) mainFire.run();
                    Toast.makeText(context, R.string.ofd_done, Toast.LENGTH_SHORT).show();
                })
                .create().show();
    }

    /**
     * Called with a null mainFire from the release deletion flow.
     */
    public static void startMapDeleteUI(Context context, String relId, String mapId, Runnable mainFire) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_map_confirm_title))
                .setMessage(context.getString(R.string.ofd_map_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    // Rebuilds the same tile region id that startMapDownload used, then drops the
                    // map record.
                    TileStore.create().removeTileRegion("RELEASE_ID_" + relId + "_PAGE_ID_" + mapId);
                    setUninstalledMap(mapId);
                    if (mainFire != null) mainFire.run();
                }).create().show();
    }

    public static void startMapDownloadUI(Activity activity, String relId, String mapId, Route element, Runnable mainFire) {
        // Checks the busy flag first and connectivity second; each refusal shows only a toast and
        // no dialog.
        if (!isSomethingDownloading()) {
            if (HardwareHelper.isDeviceOnline(activity)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.pubb_offline_download)
                        .setMessage(R.string.pubb_dw_alert_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                                    // The release is fetched on a worker thread, off the UI
                                    // thread. A release already stored offline needs only its map
                                    // tiles; otherwise the whole release goes to the downloader
                                    // service along with the map id and route.
                                    new Thread(() -> {
                                        Release rel = (Release) SEMCAInterface.getReleaseCover(activity, relId, false, AppConfig.FEAT_REVIEW_RELEASE).getContent();
                                        if (isReleaseOffline(relId)) {
                                            startMapDownload(activity, rel, mapId, element);
                                        } else {
                                            startReleaseDownload(activity, rel, mapId, element);
                                        }
                                    }).start();
                                    // Runs as soon as the thread starts, not when the download
                                    // finishes.
                                    if (mainFire != null) mainFire.run();
                                    Toast.makeText(activity, R.string.dw_start_toast, Toast.LENGTH_LONG).show();
                                }
                        )
                        .create().show();

            } else {
                Toast.makeText(activity, R.string.dw_online_required_alert, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.dw_busy_alert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads map tiles covering the bounding box of the route's track points.
     */
    public static void startMapDownload(Context context, Release rel, String mapId, Route element) {
        CoordinateBounds bbox = BBoxHelper.mergeBBoxMy(element.getTrackPoints(context, true));
        String tillTitle = element.getTitle();
        // For release "42" and map "7", the busy marker is "42_7" and the tile region is
        // "RELEASE_ID_42_PAGE_ID_7".
        String id = rel.getId() + "_" + mapId;
        String tileRegionId = "RELEASE_ID_" + rel.getId() + "_PAGE_ID_" + mapId;
        setSomethingDownloading(id);
        StylePackLoadOptions stylePackLoadOptions = new StylePackLoadOptions.Builder()
                .glyphsRasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                .build();

        OfflineManager offlineManager = new OfflineManager();
        // Max zoom comes from the bounding box when the dynamic flag is on, and from the fixed
        // configured maximum otherwise.
        TilesetDescriptor tilesetDescriptor = offlineManager.createTilesetDescriptor(
                new TilesetDescriptorOptions.Builder()
                        .styleURI(AppConfig.MAP_DEFAULT_LAYER)
                        .minZoom((byte) AppConfig.MAP_OFFLINE_MINZ)
                        .maxZoom((byte) (AppConfig.MAP_OFFLINE_DYNAMIC_ZOOM ?
                                MapDataHelper.getOfflineZoomLevelByBBox(bbox) : AppConfig.MAP_OFFLINE_MAXZ))
                        .build());

        // acceptExpired and NetworkRestriction.NONE let the region load over any network and keep
        // expired tiles.
        TileRegionLoadOptions tileRegionLoadOptions = new TileRegionLoadOptions.Builder()
                .geometry(BBoxHelper.forgePolygon(bbox))
                .descriptors(Collections.singletonList(tilesetDescriptor))
                .acceptExpired(true)
                .networkRestriction(NetworkRestriction.NONE)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the channel is registered before the first
        // progress notification below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(DownloaderServiceHelper.NOTIFICATION_CHANNEL, App.APP_NAME, NotificationManager.IMPORTANCE_LOW));
        }

        // The abort action targets this release and map. FLAG_CANCEL_CURRENT replaces an earlier
        // pending intent with the same request code.
        PendingIntent pendingIntentAbort = PendingIntent.getActivity(context, 0, AborterReceiver.getMapAbort(context, rel.getId(), mapId), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Progress -1 marks the first notification, shown before any resource counts are known.
        FavoritesStorage.mapnotOngoing(context, tillTitle, -1, pendingIntentAbort, notificationManager);

        // Loads the style pack first and starts the tile region only after that succeeds.
        new Handler(Looper.getMainLooper()).post(() -> {
            offlineManager.loadStylePack(AppConfig.MAP_DEFAULT_LAYER, stylePackLoadOptions, stylePackLoadProgress -> {
            }, expected -> {
                if (expected.isValue()) {
                    TileStore.create().loadTileRegion(tileRegionId, tileRegionLoadOptions,
                            tileRegionLoadProgress -> FavoritesStorage.mapnotOngoing(context, tillTitle,
                                    (int) Math.round((tileRegionLoadProgress.getRequiredResourceCount() >= 0 ? 100.0 * tileRegionLoadProgress.getCompletedResourceCount()
                                            / tileRegionLoadProgress.getRequiredResourceCount() : 0)),
                                    pendingIntentAbort, notificationManager),
                            tileRegionEnd -> {

                                if (tileRegionEnd.isValue()) {
                                    setInstalledMap(mapId);
                                    FavoritesStorage.mapnotCompleted(context, tillTitle, notificationManager);
                                } else {
                                    if (tileRegionEnd.isError()) {
                                        FavoritesStorage.mapnotFullTileFailed(context, tillTitle, notificationManager);
                                    }
                                }
                                // The busy flag is cleared whether the region succeeded or failed,
                                // so another download can start.
                                setSomethingDownloading(null);
                            });
                } else {
                    // A style pack failure skips the tiles entirely and also clears the busy flag.
                    FavoritesStorage.mapnotFailed(context, tillTitle, notificationManager);
                    setSomethingDownloading(null);
                }
            });
        });
    }

    /**
     * Hands the whole release to ReleaseDownloaderService, passing the map id and route with it in
     * the single extra built by forgeArguments. The busy flag is not set here.
     */
    public static void startReleaseDownload(Context context, Release relPage, String mapId, Route element) {

        Intent intent = new Intent(context, ReleaseDownloaderService.class);

        intent.putExtra(ReleaseDownloaderService.BUNDLE_IDENTIFIER,
                ReleaseDownloaderService.forgeArguments(relPage, mapId, element));

        context.startService(intent);
    }


}
