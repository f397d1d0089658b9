/*
 * Drives background services through Robolectric and checks their results in the cache, the
 * offline map regions, local storage and OneSignal tags. Helpers from OfflineReleasesTest follow a
 * started service and wait for it to stop. Each test that changes static AppConfig fields restores
 * them in a finally block, because those statics outlive the test.
 */
package it.drabevan.itineraria.lf;

import static it.drabevan.itineraria.lf.OfflineReleasesTest.app;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.awaitStopped;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.followService;
import static it.drabevan.itineraria.lf.OfflineReleasesTest.regions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.semcaskel.AborterReceiver;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.FavoritesStorage;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.semcaskel.service.PageDownloaderService;
import it.drabevan.semcaskel.service.StaticPageDownloaderService;

/** Job 26: background work: the SOS page cache, a standalone route download, push tags. */
public class BackgroundWorkTest extends AppTestBase {

	@Test
	public void sosPageIsCachedAtStart() {
		// Set before launch so that start-up sees an SOS slug and runs
		// StaticPageDownloaderService, which the next line follows.
		AppConfig.SOS_PAGE_SLUG = "sos";
		try {
			LfMainActivity main = launch(null);
			awaitStopped(followService(StaticPageDownloaderService.class));
			String key = StaticPageDownloaderService.getCacheKey("sos");
			// The page JSON and its image must both be stored under the same slug-derived cache
			// key.
			assertTrue(SEMCACache.isInCache(main, key, SEMCAInterface.getPageURL("sos")));
			assertTrue(SEMCACache.isInCache(main, key, SEMCAInterface.getImageURL("img/sos.png")));
			assertEquals("Emergencies", SEMCAInterface.getPageDetail(main, "sos").getTitle());
		} finally {
			AppConfig.SOS_PAGE_SLUG = null;
		}
	}

	@Test
	public void aRouteDownloadEndsWithItsMap() {
		launch(null);
		RouteLite r1 = (RouteLite) SEMCAInterface.getContent("r1");
		FavoritesStorage.toggleFavorite(r1); // as the route page does before its download
		Intent i = new Intent(app(), PageDownloaderService.class)
				.putExtra(PageDownloaderService.BUNDLE_IDENTIFIER, PageDownloaderService.forgeArguments(r1));
		awaitStopped(Robolectric.buildService(PageDownloaderService.class, i).create().startCommand(0, 1));
		// The download counts as finished only when the route's map region exists and LocalStorage
		// reports nothing in progress.
		await(() -> regions().contains("ROUTE_ID_r1") && !LocalStorage.isSomethingDownloading());
		// stored offline: started again, it downloads nothing
		Robolectric.buildService(PageDownloaderService.class, i).create().startCommand(0, 2);
		// Checked at once, without waiting: a second start for a route already stored must not set
		// the downloading flag.
		assertFalse(LocalStorage.isSomethingDownloading());
		// the notification's Cancel drops the route's map
		Robolectric.buildActivity(AborterReceiver.class, AborterReceiver.getMapAbort(app(), r1)).setup();
		// A condition that is already true just idles the main looper once, so the abort work
		// posted there runs.
		await(() -> true);
		assertFalse(regions().contains("ROUTE_ID_r1"));
	}

	@Test
	public void pushTagsFollowLoginAndLogout() {
		AppConfig.FEAT_PUSH = true;
		AppConfig.ONESIGNAL_APP_ID = "lf-test";
		try {
			((App) app()).initPush();
			assertEquals("lf-test", OneSignal.getAppId());
			assertEquals("false", OneSignal.getTags().get("IS_DEBUG"));
			LfMainActivity main = launch(null);
			click(main.findViewById(R.id.mnUser));
			UserLoginFragmentSkel login = awaitFragment(main, UserLoginFragmentSkel.class);
			((EditText) login.getView().findViewById(R.id.edUsername)).setText("mario.rossi@example.com");
			((EditText) login.getView().findViewById(R.id.edPassword)).setText("password1");
			click(login.getView().findViewById(R.id.btLogin));
			UserProfileFragmentSkel profile = awaitFragment(main, UserProfileFragmentSkel.class);
			// A successful login with the server's user tags the device with that user's id, u1.
			assertEquals("u1", OneSignal.getTags().get("UserID"));
			click(profile.getView().findViewById(R.id.btLogout));
			// Logout removes the UserID key entirely instead of blanking it.
			assertFalse(OneSignal.getTags().containsKey("UserID"));
		} finally {
			AppConfig.FEAT_PUSH = false;
			AppConfig.ONESIGNAL_APP_ID = "";
			// Logs out only if still logged in, so a failure partway through leaves no session for
			// the next test.
			if (SEMCAUser.isLoggedIn()) SEMCAUser.logout();
		}
	}
}
