/*
 * Robolectric tests that drive the app through downloading a release for offline use, browsing and
 * deleting it offline, and cancelling a download, plus static helpers reused by other tests. A
 * download starts from a route page's map button, and the service intent the app asks for is then
 * built and started by hand through ServiceController. The tests share LocalStorage's busy flag
 * and offline flags, and the Mapbox TileStore regions, which clearRegions empties after each test.
 * Notification 200 is the download's notification, and its single action is the Cancel used in the
 * second test.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mapbox.common.TileRegion;
import com.mapbox.common.TileStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseListFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.service.ReleaseDownloaderService;

/** Job 14: offline copies of a release (download from a route page, offline list, delete), the busy flag and Cancel. */
public class OfflineReleasesTest extends AppTestBase {

	/**
	 * Runs after each test and removes every tile region still in the store, so a later test never
	 * sees map data from an earlier one.
	 */
	@After
	public void clearRegions() {
		for (String id : regions()) TileStore.create().removeTileRegion(id);
	}

	@Test
	public void downloadedReleaseOpensOfflineAndIsDeleted() {
		// Opens release 1 and its route child p101, then asks for the route map and confirms the
		// dialog, which makes the app start the download service; followService starts that
		// service as the system would.
		LfMainActivity main = launch(null);
		openChild(main, openRelease(main, "1"), "p101");
		click(menuButton(main, R.id.mnBtRouteMap));
		confirm();
		ServiceController<ReleaseDownloaderService> sc = followService(ReleaseDownloaderService.class);
		Notification n = shadowOf(notifications()).getNotification(200);
		// While the download runs, its notification must be ongoing and carry exactly one action.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(1, n.actions.length);
		// the map tiles follow the release and keep the busy flag until they are stored
		boolean[] busy = new boolean[1];
		DataSetObserver stored = new DataSetObserver() {
			// Records the busy flag at each offline change; the last value seen must be true, so
			// the flag was still set when the last change before removal was reported.
			@Override public void onChanged() { busy[0] = LocalStorage.isSomethingDownloading(); }
		};
		LocalStorage.offlineObservers.add(stored);
		// awaitStopped polls without running the main looper, then the second wait lets the tiles
		// finish until page p101 reports an offline map.
		awaitStopped(sc);
		await(() -> LocalStorage.isMapOffline("p101"));
		LocalStorage.offlineObservers.remove(stored);
		assertTrue(busy[0]);
		assertFalse(LocalStorage.isSomethingDownloading());
		// The region id joins the release id and the page id, so release 1's page p101 gives
		// RELEASE_ID_1_PAGE_ID_p101.
		assertTrue(regions().contains("RELEASE_ID_1_PAGE_ID_p101"));
		assertTrue(LocalStorage.isReleaseOffline("1"));

		// Release 2's cover is fetched while still online, so it can be stored later while the
		// offline list is showing; until then the list holds release 1 alone.
		Release second = (Release) SEMCAInterface.getReleaseCover(main, "2", false, false).getContent();
		// From here connectivity reports a disconnected network, so the screens that follow run
		// without network.
		setOnline(false);
		click(main.findViewById(R.id.mnPubbOffline));
		ReleaseListFragment list = awaitFragment(main, ReleaseListFragment.class);
		ListView lv = list.getView().findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		// a release stored while the list shows is listed at once
		LocalStorage.setInstalledRelease(second);
		await(() -> lv.getAdapter().getCount() == 2);
		// Row 0 is built through the adapter, and its background image must already have a
		// drawable while offline.
		View row = lv.getAdapter().getView(0, null, lv);
		assertNotNull(((ImageView) row.findViewById(R.id.imgBg)).getDrawable());
		click(row.findViewById(R.id.vOverlay));
		ReleaseCoverDetailFragment cover = awaitFragment(main, ReleaseCoverDetailFragment.class);
		RouteDetailFragment route = (RouteDetailFragment) openChild(main, cover, "p101");
		View rv = route.getView();
		await(() -> rv.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		await(() -> rv.findViewById(R.id.boxProfile).getVisibility() == View.VISIBLE);
		ViewGroup pois = rv.findViewById(R.id.llItemList);
		View poi = null;
		// Looks for the point row tagged p102 among the route's items; if no row matches, poi
		// stays null and the next line throws.
		for (int i = 0; i < pois.getChildCount(); i++)
			if ("p102".equals(((ReleasePage) pois.getChildAt(i).getTag()).getIdPage())) poi = pois.getChildAt(i);
		assertNotNull(((ImageView) poi.findViewById(R.id.imgLeft)).getDrawable());
		click(poi);
		PointDetailFragment point = awaitFragment(main, PointDetailFragment.class);
		await(() -> point.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);

		// The first pop leaves the point page and the second leaves the route page, which returns
		// to the release cover.
		main.getSupportFragmentManager().popBackStackImmediate();
		main.getSupportFragmentManager().popBackStackImmediate();
		awaitFragment(main, ReleaseCoverDetailFragment.class);
		click(menuButton(main, R.id.mnBtRelDel));
		// The delete needs two confirmations; confirm resets the dialog shadow each time, so the
		// second call clicks the second dialog and not the first one again.
		confirm();
		confirm();
		// After the delete, the release flag, the map flag and the tile region of p101 must all be
		// gone.
		assertFalse(LocalStorage.isReleaseOffline("1"));
		assertFalse(LocalStorage.isMapOffline("p101"));
		assertFalse(regions().contains("RELEASE_ID_1_PAGE_ID_p101"));
	}

	@Test
	public void cancelStopsTheDownloadAndABusyFlagRefusesAnother() {
		LfMainActivity main = launch(null);
		openChild(main, openRelease(main, "2"), "p201");
		click(menuButton(main, R.id.mnBtRouteMap));
		confirm();
		// Only the start intent is captured, without starting the service, so the same intent can
		// start two service instances below.
		Intent start = awaitStarted();
		// a start refused while another download runs leaves that one's flag alone
		LocalStorage.setSomethingDownloading("x");
		ServiceController<ReleaseDownloaderService> refused = Robolectric.buildService(ReleaseDownloaderService.class, start).create().startCommand(0, 1);
		assertTrue(shadowOf(refused.get()).isStoppedBySelf());
		refused.destroy();
		assertTrue(LocalStorage.isSomethingDownloading());
		// Clears the flag so the next start is not refused.
		LocalStorage.setSomethingDownloading(null);

		ServiceController<ReleaseDownloaderService> sc;
		// holds the cache so the download waits at its first step while the user cancels
		synchronized (SQLiteDBHelper.class) {
			// The Cancel action is sent while this lock is held, so it lands before the download
			// passes its first step.
			sc = Robolectric.buildService(ReleaseDownloaderService.class, start).create().startCommand(0, 1);
			Notification n = shadowOf(notifications()).getNotification(200);
			try {
				// PendingIntent.send throws a checked exception, which is wrapped so the test
				// fails with it.
				n.actions[0].actionIntent.send();
			} catch (Exception e) { throw new RuntimeException(e); }
			// The Cancel action opens AborterReceiver as an activity; creating it must stop the
			// download service.
			Intent abort = shadowOf(app()).getNextStartedActivity();
			assertEquals(AborterReceiver.class.getName(), abort.getComponent().getClassName());
			Robolectric.buildActivity(AborterReceiver.class, abort).create();
			Intent stopped = shadowOf(app()).getNextStoppedService();
			assertEquals(ReleaseDownloaderService.class.getName(), stopped.getComponent().getClassName());
			// Destroys the stopped service, as the system would, before the lock is released.
			sc.destroy();
		}
		// Once the lock is free, the service's work resumes and must then drop the notification or
		// make it no longer ongoing.
		await(() -> {
			Notification n = shadowOf(notifications()).getNotification(200);
			return n == null || (n.flags & Notification.FLAG_ONGOING_EVENT) == 0;
		});
		// A cancelled download leaves no busy flag, no offline release and no tile region behind.
		assertFalse(LocalStorage.isSomethingDownloading());
		assertFalse(LocalStorage.isReleaseOffline("2"));
		assertFalse(regions().contains("RELEASE_ID_2_PAGE_ID_p201"));
	}

	// ---- helpers shared with the other job tests

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void setOnline(boolean on) {
		// Builds a Wi-Fi network info that is always marked available, connected and CONNECTED
		// only when on is true.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
	}

	static List<String> regions() {
		List<String> ids = new ArrayList<>();
		// Collects the id of each region the store's callback reports into a fresh list.
		TileStore.create().getAllTileRegions(r -> { for (TileRegion t : r.getValue()) ids.add(t.getId()); });
		return ids;
	}

	/** Opens a child page from the cover's rows and waits for its content. */
	static Fragment openChild(LfMainActivity main, ReleaseCoverDetailFragment cover, String idPage) {
		// Waits for the cover's child rows, clicks each row tagged with idPage, then waits until a
		// fragment other than the cover shows its content.
		ViewGroup rows = cover.getView().findViewById(R.id.boxItems).findViewById(R.id.llItemList);
		await(() -> rows.getChildCount() > 0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (idPage.equals(((ReleasePage) rows.getChildAt(i).getTag()).getIdPage())) click(rows.getChildAt(i));
		await(() -> !(current(main) instanceof ReleaseCoverDetailFragment) && current(main).getView() != null
				&& current(main).getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return current(main);
	}

	/** The action button of a visible toolbar menu item. */
	static View menuButton(LfMainActivity main, int itemId) {
		Toolbar tb = main.findViewById(R.id.toolbar);
		// A holder array, so the lambda can pass the found item out of the wait.
		MenuItem[] it = new MenuItem[1];
		// The item must exist, be visible and have an action view before its image button is
		// returned.
		await(() -> (it[0] = tb.getMenu().findItem(itemId)) != null && it[0].isVisible() && it[0].getActionView() != null);
		return it[0].getActionView().findViewById(R.id.btImg);
	}

	static void confirm() {
		// Clicks the positive button of the most recent dialog, then resets the shadow so the next
		// call cannot pick the same dialog again.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		await(() -> true);
	}

	static Intent awaitStarted() {
		Intent[] i = new Intent[1];
		// Each poll takes the next started-service intent off the shadow's queue, so each call
		// returns a different start.
		await(() -> (i[0] = shadowOf(app()).getNextStartedService()) != null);
		return i[0];
	}

	/** Starts the service the app asked for, as the system would. */
	static <T extends Service> ServiceController<T> followService(Class<T> c) {
		Intent i = awaitStarted();
		// Fails if the app started some other service.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildService(c, i).create().startCommand(0, 1);
	}

	/** Waits (without running the main looper) until the service stops itself, then destroys it as the system does. */
	static void awaitStopped(ServiceController<?> sc) {
		// Gives the service 20 seconds, checking every 20 ms; past the deadline the assertion
		// fails with "service still running".
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(sc.get()).isStoppedBySelf()) {
			assertTrue("service still running", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		sc.destroy();
	}
}
