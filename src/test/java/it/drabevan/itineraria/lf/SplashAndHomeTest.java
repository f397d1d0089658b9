/*
 * Robolectric tests of the splash's permission request and of the main activity's offline start.
 * splashAskingPermissions brings a fresh splash to a pending request with code 123. The two
 * permission tests answer that request through onRequestPermissionsResult and check the toast, the
 * finishing and the started activities. The offline test removes the active network before
 * launching the main activity.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.itineraria.lf.fragments.ReleaseListFragment;

/** Jobs 0 and 1: the splash's permission steps, and the home page online and offline. */
public class SplashAndHomeTest extends AppTestBase {

	/**
	 * Order matters: the tests' grant-result arrays match these entries by index.
	 */
	private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

	/** Starts a fresh splash with no metas cached and no permissions, and walks past its pre-message. */
	private ActivityController<LfSplashActivity> splashAskingPermissions() {
		// Zeroed before each splash, since a static value set by an earlier test would otherwise
		// carry over.
		ReflectionHelpers.setStaticField(SEMCAVolatileCache.class, "appMetasTS", 0L);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
		ActivityController<LfSplashActivity> c = Robolectric.buildActivity(LfSplashActivity.class).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> true);
		ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
		assertEquals(123, req.requestCode);
		// The permission request reaches Robolectric as a started activity; taking it here leaves
		// later getNextStartedActivity calls to see only what the splash itself starts.
		shadowOf(c.get()).getNextStartedActivity(); // the system's permission dialog
		return c;
	}

	@Test
	public void refusedPermissionShowsMessageAndCloses() {
		ActivityController<LfSplashActivity> c = splashAskingPermissions();
		// Only the second entry, fine location, is denied; that one refusal must be enough.
		c.get().onRequestPermissionsResult(123, PERMS, new int[]{PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(c.get().getString(R.string.app_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		// Null means nothing was started after the refusal, the permission intent having been
		// taken by the helper.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void grantedPermissionsLoadMetasAndOpenMainOnce() throws Exception {
		ActivityController<LfSplashActivity> c = splashAskingPermissions();
		// The result array alone does not change what checkSelfPermission reports, so the shadow
		// application is granted the permissions too.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		// Pausing before the callback and resuming after mirrors the dialog covering the splash;
		// the test then checks that both together start the main activity only once.
		c.pause();
		c.get().onRequestPermissionsResult(123, PERMS, new int[]{0, 0, 0});
		c.resume();
		// A one-element array lets the lambda keep the intent it found, as captured locals must be
		// effectively final.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
		assertEquals(LfMainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(SEMCAVolatileCache.areMetasAvailable());
		// After 300 ms and another await, a null next activity shows that no late second start of
		// the main activity came.
		Thread.sleep(300);
		await(() -> true);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void offlineHomeIsTheOfflineList() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes getActiveNetworkInfo report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LfMainActivity main = launch(null);
		ReleaseListFragment f = awaitFragment(main, ReleaseListFragment.class);
		assertEquals("offline", f.getArguments().getString("md"));
		assertEquals(main.getString(R.string.pubbs_offline), main.getSupportActionBar().getTitle().toString());
	}
}
