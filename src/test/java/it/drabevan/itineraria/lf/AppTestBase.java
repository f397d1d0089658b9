package it.drabevan.itineraria.lf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import it.drabevan.android.midalib.R;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleasePagerFragment;
import it.drabevan.semcaskel.data.AppConfig;
import semcastub.ContentServer;

/** Starts the content server stand-in and the app as its launcher does, and waits on its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		ContentServer.start(Integer.getInteger("semca.port", 8089));
	}

	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.CAMERA);
		AppConfig.SPLASH_DELAY = 0;
	}

	/** Runs the main looper until the condition holds: the app's threads post their results to it. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Launches the splash (with the given intent data, if any) and follows it into the main activity. */
	protected LfMainActivity launch(String deepLink) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LfSplashActivity.class);
		if (deepLink != null) i.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(deepLink));
		Activity splash = Robolectric.buildActivity(LfSplashActivity.class, i).setup().get();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		LfMainActivity main = Robolectric.buildActivity(LfMainActivity.class, next[0]).setup().get();
		await(() -> current(main) != null);
		return main;
	}

	public static Fragment current(LfMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
	}

	/** Waits for the current fragment to be of the given class and to have a view. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T awaitFragment(LfMainActivity main, Class<T> c) {
		await(() -> c.isInstance(current(main)) && current(main).getView() != null);
		return (T) current(main);
	}

	public static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the given release from the release list: returns its cover. */
	static ReleaseCoverDetailFragment openRelease(LfMainActivity main, String idRelease) {
		ReleasePagerFragment pager = awaitFragment(main, ReleasePagerFragment.class);
		ListView[] lv = new ListView[1];
		await(() -> {
			Fragment inner = pager.getChildFragmentManager().findFragmentById(R.id.innerFragment);
			lv[0] = inner != null && inner.getView() != null ? inner.getView().findViewById(R.id.lvList) : null;
			return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() > 0;
		});
		for (int i = 0; i < lv[0].getAdapter().getCount(); i++) {
			View row = lv[0].getAdapter().getView(i, null, lv[0]);
			if (idRelease.equals(((ReleaseLite) row.findViewById(R.id.vOverlay).getTag()).getIdRelease())) click(row.findViewById(R.id.vOverlay));
		}
		return awaitFragment(main, ReleaseCoverDetailFragment.class);
	}
}
