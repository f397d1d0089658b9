/*
 * A started service that downloads one release page or one route into the SEMCA cache for offline
 * use. The first start command decodes the item that forgeArguments serialized into the intent. It
 * refuses to run if another download is flagged in LocalStorage, the device is offline, or the
 * item is already stored. startWork posts an ongoing notification carrying an abort intent, and
 * runThread runs the download on worker thread asT. A page or route task works through a queue of
 * JSON, image and track URLs, adding the children that each JSON answer lists. On success the item
 * is marked offline and a map download is started; the service then stops itself.
 */
package it.drabevan.semcaskel.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.SerializationHelpers;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.FavoritesStorage;
import it.drabevan.semcaskel.data.LocalStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONObject;

public class PageDownloaderService extends Service
{
    /**
     * Key of the extra bundle that onStartCommand reads; its contents come from forgeArguments.
     */
    public static final String
        BUNDLE_IDENTIFIER = "it.drabevan.semcaskel.PageDownloaderService.args"
    ;

    /**
     * At most one of page and route is set, and only during the first start command.
     */
    protected ReleasePage page;
    protected RouteLite route;

    protected Intent currentIntent = null;
    protected Thread asT;

    /**
     * Serializes the item to a Base64 string under "item"; onStartCommand expects this bundle
     * under BUNDLE_IDENTIFIER.
     */
    public static Bundle forgeArguments(Serializable item)
    {
        Bundle ret = new Bundle();
        ret.putString("item", SerializationHelpers.serializeStringB64(item));
        return ret;
    }

    /**
     * Groups all cached files of one download, e.g. "12_3" for release 12, page 3, or "route_7";
     * it also serves as the global downloading marker.
     */
    protected String getCacheKey()
    {
        if (page != null)
            return page.getIdRelease() + "_" + page.getIdPage();
        if (route != null)
            return "route_" + route.getId();
        return null;
    }
    protected String getTitle()
    {
        if (page != null)
            return page.getTitle();
        if (route != null)
            return route.getTitle();
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only the first start command decodes an item; later ones are ignored.
        if (page == null && route == null)
        {
            Serializable item = SerializationHelpers.deserializeStringB64( intent.getBundleExtra(BUNDLE_IDENTIFIER).getString("item") );

            if (item instanceof ReleasePage)
                page = (ReleasePage)item;
            else if (item instanceof RouteLite)
                route = (RouteLite)item;

            if (page == null && route == null)
                stopSelf();

            // Only one download runs at a time across the app, and none starts without a
            // connection.
            if (LocalStorage.isSomethingDownloading() || !HardwareHelper.isDeviceOnline(this))
                stopSelf();
            else
            {
                // Already stored offline: nothing is downloaded again.
                if ((page != null && FavoritesStorage.isPageOffline(page)) || (route != null && FavoritesStorage.isPageOffline(route)))
                {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }

                // The flag is set before the worker starts, so start commands arriving meanwhile
                // see it and stop.
                LocalStorage.setSomethingDownloading( getCacheKey() );

                // The guard keeps a second worker from starting while one is alive.
                if (asT == null)
                {
                    currentIntent = intent;
                    startWork();
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    protected void startWork()
    {
        PendingIntent abort;
        // From Android 12 a mutability flag is required for PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            abort = PendingIntent.getActivity(this, 0, AborterReceiver.getReleaseAbort(this, currentIntent), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else
            abort = PendingIntent.getActivity(this, 0, AborterReceiver.getReleaseAbort(this, currentIntent), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        DownloaderServiceHelper.initNotChannel(nm);
        DownloaderServiceHelper.createNotOngoing(this, getTitle(), -1, abort, nm);

        runThread(nm, abort);
    }

    private void runThread(NotificationManagerCompat nm, PendingIntent abort)
    {
        // Starting at -1 lets progress 0 refresh the notification.
        MutableInt lastProgress = new MutableInt(-1);
        asT = new Thread(() -> {
            Boolean successful = null;
            try
            {
                DownloaderServiceCallback callback = new DownloaderServiceCallback()
                {
                    @Override
                    public boolean abortTask()
                    {
                        // onDestroy interrupts this thread, so the task sees the abort at its next
                        // step.
                        return asT.isInterrupted();
                    }

                    @Override
                    public void setProgress(int progress)
                    {
                        // The notification is refreshed only when progress moves by at least two
                        // points: after 10, the value 11 is skipped and 12 updates.
                        if (progress > lastProgress.intValue() + 1)
                        {
                            DownloaderServiceHelper.createNotOngoing(PageDownloaderService.this, getTitle(), progress, abort, nm);
                            lastProgress.setValue(progress);
                        }
                    }
                };

                if (page != null)
                    successful = runPageTask(callback);
                else if (route != null)
                    successful = runContentTask(callback);
                else
                    successful = false; // Non so che devo scaricare, niente...
            }
            catch (Exception ignored) { }

            // Null means a task threw. The notification is cancelled and the downloading flag
            // cleared.
            if (successful == null)
            {
                nm.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
                LocalStorage.setSomethingDownloading(null);
            }
            else if (successful)
            {
                if (page != null)
                    FavoritesStorage.setPageOffline(page, true);
                else if (route != null)
                    FavoritesStorage.setRouteOffline(route, true);
                LocalStorage.setSomethingDownloading(null);
                // Inside the lambda, this is the service; the map download starts only after a
                // successful download.
                DownloaderServiceHelper.createNotCompleted(PageDownloaderService.this, getTitle(), nm);

                // Scarico anche la mappa
                FavoritesStorage.startMapDownload(this, page != null ? page : route);
            }
            else
            {
                LocalStorage.setSomethingDownloading(null);
                DownloaderServiceHelper.createNotFailed(PageDownloaderService.this, getTitle(), nm);
            }

            // Cleared before stopSelf, so onDestroy finds no thread to interrupt and does not
            // clear the flag twice.
            asT = null;
            stopSelf();
        });
        asT.start();
    }

    @Override
    public void onDestroy()
    {
        // A local copy, because the worker sets asT to null concurrently.
        Thread thread = asT;
        if (thread != null)
        {
            thread.interrupt();
            LocalStorage.setSomethingDownloading(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Processes the queue in order, starting from the page JSON. Progress is step/totSteps: if the
     * root JSON yields 4 children, totSteps becomes 5, so step 1 reports 20% and step 4 reports
     * 80%. The method returns false on abort, when a page cannot be parsed, or when a download is
     * empty.
     */
    protected boolean runPageTask(DownloaderServiceCallback callback)
    {
        List<Pair<DownloaderCallCacheType, String>> queue = new ArrayList<>();
        queue.add( new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getReleasePageURL(page.getIdRelease(), page.getIdPage(), AppConfig.FEAT_REVIEW_ROUTE, AppConfig.FEAT_ISSUE_ROUTE, false)) );

        int totSteps = 1, step = 0;
        while (queue.size() != 0)
        {
            int progress = totSteps == 0 ? -1 : (int)( (float)step / (float)totSteps * 100f );
            callback.setProgress(progress);
            // Aborting removes everything cached under this download's key.
            if (callback.abortTask())
            {
                SEMCACache.cleanCache(this, getCacheKey());
                return false;
            }

            Pair<DownloaderCallCacheType, String> call = queue.remove(0);
            // Calls with a null URL are skipped but still counted as a step.
            if (call.second != null)
                switch (call.first)
                {
                    case JSON:
                        // The JSON is downloaded and cached only if it is not already cached;
                        // otherwise it is read from the cache.
                        JSONObject json = !SEMCACache.isInCache(this, getCacheKey(), call.second) ? SEMCACache.pushInCacheJSON(this, getCacheKey(), call.second) : SEMCACache.getFromCacheJSON(this, call.second);
                        List<Pair<DownloaderCallCacheType, String>> ichildren = DownloaderServiceHelper.parseReleasePage(page.getIdRelease(), json);
                        if (ichildren == null)
                            return false;
                        totSteps += ichildren.size();
                        queue.addAll(ichildren); // AGGIUNGO LE NUOVE CALL
                        break;

                    case IMAGE:
                    case TRACK:
                        if (!SEMCACache.isInCache(this, getCacheKey(), call.second))
                        {
                            // A null or empty download fails the whole task.
                            byte[] data = SEMCACache.pushInCacheRaw(this, getCacheKey(), call.second);
                            if (data == null || data.length == 0)
                                return false;
                        }
                        break;
                }
            step++;
        }
        return true;
    }

    /**
     * Same queue walk as runPageTask, but it starts from the route's content JSON and parses with
     * parseContent.
     */
    protected boolean runContentTask(DownloaderServiceCallback callback)
    {
        List<Pair<DownloaderCallCacheType, String>> queue = new ArrayList<>();
        queue.add( new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getContentURL(route.getId(), false, AppConfig.FEAT_ISSUE_ROUTE, false)) );

        int totSteps = 1, step = 0;
        while (queue.size() != 0)
        {
            int progress = totSteps == 0 ? -1 : (int)( (float)step / (float)totSteps * 100f );
            callback.setProgress(progress);
            if (callback.abortTask())
            {
                SEMCACache.cleanCache(this, getCacheKey());
                return false;
            }

            Pair<DownloaderCallCacheType, String> call = queue.remove(0);
            if (call.second != null)
                switch (call.first)
                {
                    case JSON:
                        JSONObject json = !SEMCACache.isInCache(this, getCacheKey(), call.second) ? SEMCACache.pushInCacheJSON(this, getCacheKey(), call.second) : SEMCACache.getFromCacheJSON(this, call.second);
                        // A null parse result fails the task. At step 0, the route's own answer
                        // may add further JSON calls; at later steps only images and tracks are
                        // queued.
                        List<Pair<DownloaderCallCacheType, String>> ichildren = DownloaderServiceHelper.parseContent(json);
                        if (ichildren == null)
                            return false;
                        // Only the route's own answer asks for its issues and directions again.
                        if (step > 0)
                            ichildren.removeIf(c -> c.first == DownloaderCallCacheType.JSON);
                        totSteps += ichildren.size();
                        queue.addAll(ichildren); // AGGIUNGO LE NUOVE CALL
                        break;

                    case IMAGE:
                    case TRACK:
                        if (!SEMCACache.isInCache(this, getCacheKey(), call.second))
                        {
                            byte[] data = SEMCACache.pushInCacheRaw(this, getCacheKey(), call.second);
                            // A null or empty download fails the whole task.
                            if (data == null || data.length == 0)
                                return false;
                        }
                        break;
                }
            step++;
        }
        return true;
    }
}
