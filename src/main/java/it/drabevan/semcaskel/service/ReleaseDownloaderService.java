/*
 * Downloads one release, meaning its page JSON and every resource those pages list, into the
 * SEMCACache group named by the release id, on a background thread. A foreground notification
 * tracks the progress. onStartCommand reads the arguments once and claims the LocalStorage
 * downloading flag. startWork posts the notification with an abort action, and runThread runs
 * runTask off the main thread. On the result it records the installed release, posts a completed
 * or failed notice, and may chain a map download. onDestroy interrupts the thread, which abortTask
 * reports to runTask, and clears the flag.
 */
package it.drabevan.semcaskel.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONObject;

public class ReleaseDownloaderService extends Service
{

	/**
	 * Key under which onStartCommand reads the argument bundle; callers put the result of
	 * forgeArguments under it.
	 */
	public static final String BUNDLE_IDENTIFIER = "it.drabevan.semcaskel.ReleaseDownloaderService.args";

	protected Bundle args;
	
	/**
	 * The route may be null, and then no map download follows a successful release download.
	 */
	public static Bundle forgeArguments(final Release release, final String routeId, final Route route) {
		final Bundle b = new Bundle();
		b.putSerializable("release", release);
		b.putString("route_id", routeId);
		b.putSerializable("route", route);
		return b;
	}

	protected Release getReleaseObj() {
		return (Release) this.args.get("release");
	}
	protected Route getRouteObj() {
		return (Route) this.args.get("route");
	}
	protected String getRouteId() {
		return this.args.getString("route_id");
	}
	
	protected Thread downloadThread;
	
	public ReleaseDownloaderService()
	{
		super();
	}

	@Override
	public IBinder onBind(final Intent arg0)
	{
		return null;
	}
	
	/**
	 * Kept so that startWork can build the abort intent from the intent that started the service.
	 */
	protected Intent currentIntent = null;
	protected NotificationManager notificationManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Only the first start command is acted on; while args is set, later deliveries return at
		// once without effect.
		if (this.args == null) {
			this.args = intent.getBundleExtra(BUNDLE_IDENTIFIER);
			// The service stops without touching the flag if another download is flagged, the
			// release is already offline, or the device is not online.
			if (LocalStorage.isSomethingDownloading() || LocalStorage.isReleaseOffline(getReleaseObj().getId()) || !HardwareHelper.isDeviceOnline(this)) {
				stopSelf();
				return START_NOT_STICKY;
			}
			// Claimed before the thread starts; runThread clears it on every outcome, and
			// onDestroy clears it when a thread is still running.
			LocalStorage.setSomethingDownloading(getReleaseObj().getId());

			if (this.downloadThread == null) {
				this.currentIntent = intent;
				startWork();
			}
		}
		return START_NOT_STICKY;
	}

	protected void startWork() {
		final PendingIntent pendingIntent;
		// Android 12 and later require an explicit mutability flag; FLAG_CANCEL_CURRENT replaces
		// any earlier pending intent with request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0,
					AborterReceiver.getReleaseAbort(this, this.currentIntent),
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0,
					AborterReceiver.getReleaseAbort(this, this.currentIntent),
					PendingIntent.FLAG_CANCEL_CURRENT
			);
		}
		final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
		DownloaderServiceHelper.initNotChannel(notificationManagerCompat);
		// Progress -1 posts the ongoing notification before any progress is known.
		DownloaderServiceHelper.createNotOngoing(this, getReleaseObj().getTitle(), -1, pendingIntent, notificationManagerCompat);

		runThread(notificationManagerCompat, pendingIntent);
	}

	private void runThread(final NotificationManagerCompat notificationManagerCompat, final PendingIntent pendingIntent) {

		// Shared by every setProgress call of this run, starting at -1.
		final MutableInt lastProgress = new MutableInt(-1);

		this.downloadThread = new Thread(() -> {
			final DownloaderServiceCallback dsc = new DownloaderServiceCallback()
			{
				@Override
				public boolean abortTask() {
					// Becomes true once onDestroy interrupts this thread; runTask polls it once
					// per queue item.
					return downloadThread.isInterrupted();
				}

				@Override
				public void setProgress(final int progress) {
					// Reposts only when progress rises at least two points over the last shown:
					// from -1, 0 is skipped and 1 is shown, after which 3 or more is needed.
					if (progress > lastProgress.intValue()+1) {
						DownloaderServiceHelper.createNotOngoing(ReleaseDownloaderService.this, getReleaseObj().getTitle(), progress, pendingIntent, notificationManagerCompat);
						lastProgress.setValue(progress);
					}
				}
			};

			// Stays null only if runTask threw. Then the ongoing notification 200 is removed.
			Boolean res = null;
			try {
				res = runTask(getReleaseObj().getId(), dsc);
			} catch (final Exception e) {}

			if (res == null) {
				notificationManagerCompat.cancel(DownloaderServiceHelper.NOTIFICATION_ID);
				LocalStorage.setSomethingDownloading(null);
			} else if (res) {
				LocalStorage.setInstalledRelease(getReleaseObj());
				LocalStorage.setSomethingDownloading(null);
				DownloaderServiceHelper.createNotCompleted(this, getReleaseObj().getTitle(), notificationManagerCompat);
				// The map download is chained only on success and only when a route was passed.
				if (getRouteObj() != null) LocalStorage.startMapDownload(this, getReleaseObj(), getRouteId(), getRouteObj());
			} else {
				LocalStorage.setSomethingDownloading(null);
				DownloaderServiceHelper.createNotFailed(this, getReleaseObj().getTitle(), notificationManagerCompat);
			}

			// Cleared before stopSelf so that onDestroy finds no thread, and neither interrupts it
			// nor resets the flag.
			this.downloadThread = null;
			stopSelf();
		});

		this.downloadThread.start();

	}

	@Override
	public void onDestroy() {

		final Thread thread = this.downloadThread;
		if (thread != null) {
			// The interrupt is seen by abortTask at the next queue item, so runTask clears the
			// release cache and returns false.
			thread.interrupt();
			LocalStorage.setSomethingDownloading(null);
		}
		super.onDestroy();
	}

	/**
	 * Walks a FIFO queue seeded with the release page URL: each JSON page is parsed into more
	 * entries appended at the end, and images and tracks are cached raw. Returns true once the
	 * queue drains, and false on abort, on an empty raw download or on an unparsable page.
	 */
	protected boolean runTask(String releaseId, final DownloaderServiceCallback dsc) {

		final List<Pair<DownloaderCallCacheType, String>> list = new ArrayList<>();
		list.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getReleasePageURL(releaseId, null, AppConfig.FEAT_REVIEW_RELEASE, false, false)));

		int doneJsReq = 0;
		int jsReqToDo = 1;
		while (list.size() != 0) {

			// Example: when the first page yields 4 entries, jsReqToDo is 5 and doneJsReq is 1,
			// giving 20.
			dsc.setProgress((jsReqToDo == 0) ? -1 : (int) (doneJsReq/((float)jsReqToDo)*100));
			if (dsc.abortTask()) {
				SEMCACache.cleanCache(this, releaseId);
				return false;
			}

			final Pair<DownloaderCallCacheType, String> el = list.remove(0);

			// An entry with no URL counts as done without any request.
			if (el.second == null) {
				doneJsReq++;
				continue;
			}

			switch (el.first) {
				case IMAGE:
				case TRACK: {

					// Items already cached are skipped, so a rerun only fetches what is missing.
					if (!SEMCACache.isInCache(this, releaseId, el.second)) {
						final byte[] data = SEMCACache.pushInCacheRaw(this, releaseId, el.second);
						if (data == null || data.length == 0) return false;
					}

				} break;
				case JSON: {
					final JSONObject json;
					// JSON already in the cache is read back rather than fetched again.
					if (!SEMCACache.isInCache(this, releaseId, el.second)) json = SEMCACache.pushInCacheJSON(this, releaseId, el.second);
					else json = SEMCACache.getFromCacheJSON(this, el.second);

					final List<Pair<DownloaderCallCacheType, String>> pullRes = DownloaderServiceHelper.parseReleasePage(getReleaseObj().getId(), json);
					if (pullRes == null) return false;
					// Children join the total, so the percentage denominator grows as pages are
					// discovered.
					jsReqToDo += pullRes.size();
					list.addAll(pullRes);
				} break;
			}

			doneJsReq++;

		}

		return true;

	}
	
}
