/*
 * Exercises favourites through the UI: starring a route page, downloading its map, and checking
 * the favourites list the drawer opens, both online and offline. The static feature flag is
 * switched on before each test and off after it. Every tile region left in the TileStore is
 * removed after each test, so one test's download cannot appear in the next. Helpers from
 * OfflineReleasesTest drive the download service, the confirmation dialog and the simulated
 * network state.
 */
package it.drabevan.itineraria.lf;

import static it.drabevan.itineraria.lf.OfflineReleasesTest.awaitStopped;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.confirm;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.followService;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.menuButton;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.openChild;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.regions;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.mapbox.common.TileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.fragments.FavoritesListFragmentSkel;
import it.drabevan.semcaskel.service.PageDownloaderService;

/** Job 15: favourites (FEAT_FAVORITES): the route page's star and download, the favourites list online and offline. */
public class FavouritesTest extends AppTestBase {

	@Before
	public void favouritesOn() {
		// AppConfig.FEAT_FAVORITES is static, so it would stay set for later test classes unless
		// the @After method resets it.
		AppConfig.FEAT_FAVORITES = true;
	}

	@After
	public void favouritesOff() {
		AppConfig.FEAT_FAVORITES = false;
		// regions() lists the tile region ids present; removing each one keeps a region such as
		// RELEASE_ID_1_PAGE_ID_p101 from leaking into other tests.
		for (String id : regions()) TileStore.create().removeTileRegion(id);
	}

	/** The first favourite shown by the list the drawer opens. */
	private View firstFavourite(LfMainActivity main, int count) {
		click(main.findViewById(R.id.mnPubbOffline));
		ListView lv = awaitFragment(main, FavoritesListFragmentSkel.class).getView().findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null);
		// a button row, then the favourites two by two
		assertEquals(count == 0 ? 1 : 2, lv.getAdapter().getCount());
		// Returns null for an empty list; otherwise it returns the first thumbnail of row 1, whose
		// tag the caller reads as a ReleasePage.
		return count == 0 ? null : lv.getAdapter().getView(1, null, lv).findViewById(R.id.fav_thumb_item1);
	}

	@Test
	public void starDownloadListOfflineAndRemove() {
		LfMainActivity main = launch(null);
		openChild(main, openRelease(main, "1"), "p101");
		shadowOf(main).clickMenuItem(R.id.mnRouteFav);
		click(menuButton(main, R.id.mnBtRouteMap));
		confirm();
		// The service must stop and then the region id built from release 1 and page p101 must
		// exist, with nothing still downloading, before the list is checked.
		awaitStopped(followService(PageDownloaderService.class));
		await(() -> regions().contains("RELEASE_ID_1_PAGE_ID_p101") && !LocalStorage.isSomethingDownloading());

		View fav = firstFavourite(main, 1);
		assertEquals("p101", ((ReleasePage) fav.getTag()).getIdPage());
		assertEquals(View.VISIBLE, fav.findViewById(R.id.icMapOffline).getVisibility());

		// Offline, the downloaded favourite must still open, and its route page must show both its
		// content and its profile.
		setOnline(false);
		click(firstFavourite(main, 1));
		RouteDetailFragment route = awaitFragment(main, RouteDetailFragment.class);
		await(() -> route.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		await(() -> route.getView().findViewById(R.id.boxProfile).getVisibility() == View.VISIBLE);

		// unstarring drops the favourite and its offline copy
		shadowOf(main).clickMenuItem(R.id.mnRouteFav);
		assertFalse(regions().contains("RELEASE_ID_1_PAGE_ID_p101"));
		setOnline(true);
		// Back online the list holds only the button row, so the favourite was removed and not
		// merely hidden while offline.
		firstFavourite(main, 0);
	}

	@Test
	public void aFavouriteNotDownloadedIsListedOnlyOnline() {
		LfMainActivity main = launch(null);
		openChild(main, openRelease(main, "2"), "p201");
		shadowOf(main).clickMenuItem(R.id.mnRouteFav);
		// A favourite that was never downloaded shows no offline-map icon, and once offline it is
		// no longer listed.
		assertEquals(View.INVISIBLE, firstFavourite(main, 1).findViewById(R.id.icMapOffline).getVisibility());
		setOnline(false);
		firstFavourite(main, 0);
	}
}
