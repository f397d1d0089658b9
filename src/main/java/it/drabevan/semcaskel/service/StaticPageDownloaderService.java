/*
 * Fetches a static page named by a slug, plus the entries it references, into the SEMCACache group
 * "page_"+slug on a background thread, then stops the service. onStartCommand reads the slug once,
 * and startWork runs runPageTask on the thread. onDestroy interrupts that thread, and abortTask
 * reports the interrupt. Cached entries are reused until older than STATICPAGE_EXPIRING_PERIOD. No
 * notification is shown, and the task's result and exceptions are discarded.
 */
package it.drabevan.semcaskel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONObject;

public class StaticPageDownloaderService extends Service
{

	public static final String BUNDLE_IDENTIFIER = "it.drabevan.semcaskel.StaticPageDownloaderService.args";

	protected String slug;
	
	public static Bundle forgeArguments(final String slug) {
		final Bundle b = new Bundle();
		b.putString("slug", slug);
		return b;
	}

	/**
	 * Null while no slug has been read.
	 */
	protected String getCacheKey() {
		return (this.slug != null) ? getCacheKey(this.slug) : null;
	}
	/**
	 * Cache group key, e.g. slug "about" gives "page_about"; runPageTask uses it for storing,
	 * timestamps and cleanup.
	 */
	public static String getCacheKey(final String slug) {
		return "page_"+slug;
	}
	
	protected Thread downloadThread;
	
	public StaticPageDownloaderService()
	{
		super();
	}

	@Override
	public IBinder onBind(final Intent arg0)
	{
		return null;
	}
	
	protected Intent currentIntent = null;
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Only the first start command with a slug is acted on.
		if (this.slug == null) {
			final Bundle argBundle = intent.getBundleExtra(BUNDLE_IDENTIFIER);
			this.slug = argBundle.getString("slug");
			// stopSelf does not prevent startWork below; the thread skips runPageTask when the
			// slug is null.
			if (this.slug == null) stopSelf();

			if (this.downloadThread == null) {
				this.currentIntent = intent;
				startWork();
			}
		}
		return START_NOT_STICKY;
	}

	protected void startWork() {
		final MutableInt lastProgress = new MutableInt(-1);

		this.downloadThread = new Thread(() -> {
			final DownloaderServiceCallback dsc = new DownloaderServiceCallback()
			{
				@Override
				public boolean abortTask() {
					return downloadThread.isInterrupted();
				}

				@Override
				public void setProgress(final int progress) {
					// Only records the value; nothing is displayed.
					if (progress > lastProgress.intValue()+1) {
						lastProgress.setValue(progress);
					}
				}
			};

			try {
				if (this.slug != null) runPageTask(dsc);
			} catch (final Exception e) {}

			// Cleared before stopSelf so that onDestroy finds no thread to interrupt.
			this.downloadThread = null;
			stopSelf();
		});

		this.downloadThread.start();

	}

	@Override
	public void onDestroy() {

		final Thread thread = this.downloadThread;
		if (thread != null) {
			thread.interrupt();
		}
		super.onDestroy();
	}

	protected boolean runPageTask(final DownloaderServiceCallback dsc) {

		final List<Pair<DownloaderCallCacheType, String>> list = new ArrayList<>();
		list.add(new Pair<>(DownloaderCallCacheType.JSON, SEMCAInterface.getPageURL(this.slug)));

		int doneJsReq = 0;
		int jsReqToDo = 1;
		while (list.size() != 0) {

			dsc.setProgress((jsReqToDo == 0) ? -1 : (int) (doneJsReq/((float)jsReqToDo)*100));
			if (dsc.abortTask()) {
				// An abort deletes the whole page group, including entries fetched in earlier
				// runs.
				SEMCACache.cleanCache(this, getCacheKey());
				return false;
			}

			final Pair<DownloaderCallCacheType, String> el = list.remove(0);

			// An entry with no URL counts as done without a request.
			if (el.second == null) {
				doneJsReq++;
				continue;
			}

			switch (el.first) {
				case IMAGE: {
					// A timestamp of 0 is treated as not cached; otherwise the entry is refetched
					// only once its age exceeds the expiry period.
					final long modif = SEMCACache.timestampInCache(getApplicationContext(), getCacheKey(), el.second);
					if (modif == 0L || (SEMCAUtils.getTimestamp()-modif) > AppConfig.STATICPAGE_EXPIRING_PERIOD) {
						final byte[] data = SEMCACache.pushInCacheRaw(this, getCacheKey(), el.second);
						if (data == null || data.length == 0) return false;
					}

				} break;
				case JSON: {
					final long modif = SEMCACache.timestampInCache(getApplicationContext(), getCacheKey(), el.second);
					final JSONObject json;
					if (modif == 0L || (SEMCAUtils.getTimestamp()-modif) > AppConfig.STATICPAGE_EXPIRING_PERIOD) json = SEMCACache.pushInCacheJSON(this, getCacheKey(), el.second);
					else json = SEMCACache.getFromCacheJSON(this, el.second);

					// A null result fails the whole task; entries of types other than IMAGE and
					// JSON are counted as done without a request.
					final List<Pair<DownloaderCallCacheType, String>> pullRes = DownloaderServiceHelper.parseStaticPage(json);
					if (pullRes == null) return false;
					// Children join the total, so the progress denominator grows as pages are
					// parsed.
					jsReqToDo += pullRes.size();
					list.addAll(pullRes);
				} break;
			}

			doneJsReq++;

		}

		return true;

	}
	
}
