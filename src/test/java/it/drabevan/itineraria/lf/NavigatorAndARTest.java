/*
 * Drives the two route navigators and the AR view with simulated GPS fixes along route r1, and
 * checks the track helpers of MapNaviHelper directly. A Robolectric shadow replaces
 * LocationServices, so the fused client's calls go to the platform LocationManager. That manager's
 * shadow receives the fixes made by moveTo, which then idles the main looper so screens react
 * before assertions run. openRouteMap goes from release 1 to route p101 and its full map, and
 * started runs whichever activity the previous one launched. along sums segment lengths of R1,
 * giving the distances to compare with what the screens show or draw.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.appunta.android.point.Point;
import com.appunta.android.ui.AppuntaView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.ContentDirection;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteMapFragment;
import it.drabevan.semcaskel.ARActivitySkel;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.SinglePageActivity;
import it.drabevan.semcaskel.components.FilterRowsSnippets;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.MapNaviHelper;
import it.drabevan.semcaskel.data.model.ARPoint;

/** Jobs 10 (navigators) and 11 (AR view), from release 1 → route p101 → full map. */
@Config(shadows = NavigatorAndARTest.ShadowLocationServices.class)
public class NavigatorAndARTest extends AppTestBase {

	/** The track of r1 (stubs/server/data/files/gpx/r1.gpx), a loop; directions at points 0, 3, 6, 9, 12. */
	private static final double[][] R1 = {{46.047, 11.236}, {46.04, 11.2435}, {46.033, 11.251}, {46.024, 11.256}, {46.015, 11.261},
			{46.0085, 11.2575}, {46.002, 11.254}, {46.009, 11.2485}, {46.016, 11.243}, {46.027, 11.2385}, {46.038, 11.234},
			{46.0425, 11.235}, {46.047, 11.236}};
	/**
	 * This position lies farther than the alert threshold from every track point, which the tests
	 * rely on for every not-on-track state.
	 */
	private static final double[] OFF_TRACK = {46.03, 11.2};

	/** Play services' fused location, answered by the platform's LocationManager that Robolectric's ShadowLocationManager feeds. */
	@Implements(LocationServices.class)
	public static class ShadowLocationServices {
		/**
		 * Maps each Play services listener to the platform listener wrapping it, so
		 * removeLocationUpdates can find the exact wrapper that was registered. The map is static
		 * and shared by every proxy client.
		 */
		private static final Map<LocationListener, android.location.LocationListener> RELAYS = new HashMap<>();

		@Implementation
		public static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
			LocationManager lm = manager();
			// The dynamic proxy answers three methods by name; any other method of the client
			// throws UnsupportedOperationException.
			return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
					new Class<?>[]{FusedLocationProviderClient.class}, (p, m, a) -> {
						switch (m.getName()) {
							case "getLastLocation":
								// With no simulated fix yet the last known location is null, and
								// the task completes with null.
								return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
							case "requestLocationUpdates":
								// a[1] is the listener and a[2] the looper; the request in a[0] is
								// ignored, and updates are asked for with no minimum time or
								// distance.
								LocationListener l = (LocationListener) a[1];
								// putIfAbsent keeps one wrapper per listener, so a repeated
								// request reuses the same relay instead of registering another.
								RELAYS.putIfAbsent(l, l::onLocationChanged);
								lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, RELAYS.get(l), (Looper) a[2]);
								return Tasks.forResult(null);
							case "removeLocationUpdates":
								// Removing a listener that was never registered does nothing;
								// otherwise the relay is unregistered and dropped from RELAYS.
								if (RELAYS.containsKey(a[0])) lm.removeUpdates(RELAYS.remove(a[0]));
								return Tasks.forResult(null);
						}
						throw new UnsupportedOperationException(m.getName());
					});
		}
	}

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device reports this position (GPS provider). */
	private static void moveTo(double[] latLon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latLon[0]);
		l.setLongitude(latLon[1]);
		// Each fix is stamped with the wall clock, so a fix taken after a real sleep carries a
		// correspondingly later time.
		l.setTime(System.currentTimeMillis());
		shadowOf(manager()).simulateLocation(l);
		// Idling the main looper delivers the fix to listeners and runs the UI updates it causes
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MyLatLng at(double[] latLon) {
		return new MyLatLng(latLon[0], latLon[1]);
	}

	/** Metres along r1 from point `from` to point `to`. */
	private static double along(int from, int to) {
		double d = 0;
		// Sums the straight lengths between consecutive points. along(0, 12) is the whole loop,
		// since point 12 repeats point 0, and along(i, i) is 0.
		for (int i = from; i < to; i++) d += at(R1[i]).distanceTo(at(R1[i + 1]));
		return d;
	}

	/** Launches the app and opens release 1 → route p101 → its full map. */
	private RouteMapFragment openRouteMap(LfMainActivity main) {
		ViewGroup rows = openRelease(main, "1").getView().findViewById(R.id.boxItems).findViewById(R.id.llItemList);
		await(() -> rows.getChildCount() > 0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if ("p101".equals(((ReleasePage) rows.getChildAt(i).getTag()).getIdPage())) click(rows.getChildAt(i));
		View route = awaitFragment(main, RouteDetailFragment.class).getView();
		await(() -> route.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		click(route.findViewById(R.id.btMapFull));
		return awaitFragment(main, RouteMapFragment.class);
	}

	/** Waits for an activity of class c to be started and runs it. */
	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> c) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity pops each intent, so activities of other classes are consumed and
		// skipped until one of class c appears.
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && c.getName().equals(next[0].getComponent().getClassName()));
		return Robolectric.buildActivity(c, next[0]).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts a view draws. */
	static List<String> drawnTexts(View v) {
		List<String> texts = new ArrayList<>();
		// The canvas is backed by a bitmap, and its drawText override records each string instead
		// of painting it. Only this drawText overload is captured. The view must already have a
		// size, because createBitmap throws on a zero width or height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				texts.add(t);
			}
		});
		return texts;
	}

	@Test
	public void directionNavigatorFollowsTheTrack() throws Exception {
		// The flag is saved here and restored in finally, so later tests see its earlier value.
		boolean flag = AppConfig.FEAT_DIRECTION_ROUTE;
		AppConfig.FEAT_DIRECTION_ROUTE = true;
		try {
			LfMainActivity main = launch(null);
			click(openRouteMap(main).getView().findViewById(R.id.btNavigator));
			ActivityController<LfDirectionNaviActivity> c = started(main, LfDirectionNaviActivity.class);
			LfDirectionNaviActivity nav = c.get();
			ListView list = nav.findViewById(R.id.lvDirList);
			await(() -> list.getAdapter() != null);
			// Five entries, one for each direction at points 0, 3, 6, 9 and 12.
			assertEquals(5, list.getAdapter().getCount());
			View box = nav.findViewById(R.id.boxDirection);
			// The direction box stays hidden until a first fix arrives.
			assertEquals(View.GONE, box.getVisibility());

			moveTo(R1[1]);
			assertEquals(View.VISIBLE, box.getVisibility());
			assertTrue(text(nav, R.id.txtMessage).startsWith("RIGHT - "));
			// At point 1 the next direction is at point 3, and the distance shown is the straight
			// line between them. The EDA is the rest of the loop along the track, from point 1 to
			// point 12.
			assertEquals(SEMCAUtils.formatDistance(at(R1[1]).distanceTo(at(R1[3]))), text(nav, R.id.txtDistance));
			assertEquals(SEMCAUtils.formatDistance(along(1, 12)), text(nav, R.id.txtEDA));
			moveTo(R1[3]);
			assertTrue(text(nav, R.id.txtMessage).startsWith("LEFT - "));
			shadowOf(nav).clickMenuItem(R.id.mnDirSwitch);
			assertEquals(View.VISIBLE, list.getVisibility());

			// Pausing and resuming must register for location again, or the fix at point 7 would
			// not update the screen.
			c.pause().resume();
			moveTo(R1[7]);
			assertTrue(text(nav, R.id.txtMessage).startsWith("STRAIGHT - "));
			assertEquals(SEMCAUtils.formatDistance(along(7, 12)), text(nav, R.id.txtEDA));

			// Registers the alert sound with ShadowMediaPlayer as a 1000 ms clip, so the
			// activity's player can prepare and play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nav, Uri.parse("android.resource://" + nav.getPackageName() + "/"
					+ R.raw.distance_alert_notification)), new ShadowMediaPlayer.MediaInfo(1000, 0));
			click(nav.findViewById(R.id.swAlert));
			moveTo(OFF_TRACK);
			// Off the track the remaining distance reads "---", and the first off-track fix does
			// not yet show the alert.
			assertEquals("---", text(nav, R.id.txtEDA));
			assertEquals(View.INVISIBLE, nav.findViewById(R.id.boxAlert).getVisibility());
			// Sleeps just over 15 s of real time, so the next off-track fix, stamped later by
			// moveTo, raises the alert.
			Thread.sleep(15100);
			moveTo(OFF_TRACK);
			assertEquals(View.VISIBLE, nav.findViewById(R.id.boxAlert).getVisibility());
			MediaPlayer tone = ReflectionHelpers.getField(nav, "alertTone");
			assertTrue(tone.isPlaying());
			// Back on the track the alert hides, and the tone stops and is released, leaving the
			// player in the END state.
			moveTo(R1[8]);
			assertEquals(View.INVISIBLE, nav.findViewById(R.id.boxAlert).getVisibility());
			assertFalse(tone.isPlaying());
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());

			// navigating in the background, it follows the location until it is destroyed
			AppConfig.FEAT_NAVIGATOR_BACKGROUND = true;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			// Counts GPS requests before going to the background; stop must leave the count
			// unchanged, and destroy must remove exactly one.
			int listening = shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
			c.pause().stop();
			assertEquals(listening, shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
			c.destroy();
			assertEquals(listening - 1, shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		} finally {
			AppConfig.FEAT_DIRECTION_ROUTE = flag;
			AppConfig.FEAT_NAVIGATOR_BACKGROUND = false;
		}
	}

	@Test
	public void cycleNavigatorShowsThePositionOnTheProfile() {
		LfMainActivity main = launch(null);
		click(openRouteMap(main).getView().findViewById(R.id.btNavigator));
		// no position known yet when it starts
		ActivityController<LfCycleNaviActivity> c = started(main, LfCycleNaviActivity.class);
		ViewGroup profile = c.get().findViewById(R.id.altimProfile);
		await(() -> profile.getChildCount() > 0);
		View window = profile.getChildAt(0);
		// Total loop length in km with one decimal, formatted in the default locale; it is the
		// right-hand side of the progress text drawn on the profile.
		String total = String.format("%.1f km", along(0, 12) / 1000);

		moveTo(R1[4]);
		// The window gets a size only after layout, and drawnTexts needs a nonzero size.
		await(() -> window.getWidth() > 0);
		// The drawn progress is the distance along the track up to the current point over the
		// total; at point 4 that is along(0, 4) in km.
		assertTrue(drawnTexts(window).contains(String.format("%.1f / ", along(0, 4) / 1000) + total));
		c.pause().resume();
		moveTo(R1[9]);
		assertTrue(drawnTexts(window).contains(String.format("%.1f / ", along(0, 9) / 1000) + total));
		moveTo(OFF_TRACK);
		// Off the track the profile draws the not-on-track message instead of the progress text.
		assertTrue(drawnTexts(window).contains(window.getContext().getString(R.string.navi_alert_notontrack)));
	}

	@Test
	public void arViewShowsNearbyPointsAndOpensOne() {
		double[] here = {46.040, 11.240}; // s1 (bar) lies 667 m due north
		// The position is set before launch, so the map and the AR view start with a known last
		// location.
		moveTo(here);
		LfMainActivity main = launch(null);
		RouteMapFragment map = openRouteMap(main);
		await(() -> ReflectionHelpers.getField(map, "contentCategories") != null);
		click(map.getView().findViewById(R.id.btAR));
		ActivityController<ARActivitySkel> arc = started(main, ARActivitySkel.class);
		ARActivitySkel ar = arc.get();
		ViewGroup filters = ar.findViewById(R.id.llItemList);
		await(() -> filters.getChildCount() > 0);
		List<Point> points = ReflectionHelpers.getField(ar, "arPoints");
		assertTrue(points.isEmpty()); // no category is on when the map opens
		for (int i = 0; i < filters.getChildCount(); i++)
			if ("bar".equals(((ContentCategory) filters.getChildAt(i).getTag()).slug)) click(filters.getChildAt(i));
		await(() -> !points.isEmpty());
		assertEquals(1, points.size());
		ARPoint s1 = (ARPoint) points.get(0);
		assertEquals("s1", ((PointLite) s1.getRelatedObject()).getId());

		AppuntaView eye = ReflectionHelpers.getField(ar, "eyView"), radar = ReflectionHelpers.getField(ar, "rdView");
		// Both views are drawn only for the side effect, because the point positions checked below
		// are read after drawing.
		drawnTexts(eye);
		drawnTexts(radar);
		// s1 must sit at the horizontal centre of the camera view, within 1 px.
		assertEquals(eye.getWidth() / 2f, s1.getX(), 1);
		List<Point> onRadar = ReflectionHelpers.getField(ar, "radarPoints");
		// On the radar, half of the shorter side stands for 1000 m; s1 at 667 m due north should
		// sit 0.667 of that radius above the centre.
		double r = Math.min(radar.getWidth(), radar.getHeight()) / 2.0 * at(here).distanceTo(new MyLatLng(s1.getLocation())) / 1000;
		assertEquals(radar.getWidth() / 2f, onRadar.get(0).getX(), 1);
		assertEquals(radar.getHeight() / 2f - r, onRadar.get(0).getY(), 2);

		while (shadowOf(ar).getNextStartedActivity() != null);
		// The first tap must start nothing, which the null check before the second tap confirms;
		// the second tap, 2 px above the marker's point, opens the page.
		for (int tap = 0; tap < 2; tap++) {
			assertNull(shadowOf(ar).getNextStartedActivity());
			eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, s1.getX(), s1.getY() - 2, 0));
		}
		SinglePageActivity page = started(ar, SinglePageActivity.class).get();
		assertEquals("s1", ((PointLite) page.getIntent().getSerializableExtra("child")).getId());
		Fragment[] f = new Fragment[1];
		await(() -> (f[0] = page.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder)) != null && f[0].getView() != null
				&& f[0].getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("Bar Al Lago", ((TextView) f[0].getView().findViewById(R.id.txtTitle)).getText().toString());
		// paused, it stops following the location
		int listening = shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
		arc.pause();
		// Pausing must remove exactly one GPS request.
		assertEquals(listening - 1, shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		// filled again after an empty list, the filter row shows again
		List<ContentCategory> cats = ReflectionHelpers.getField(ar, "contentCategories");
		// Emptying the filters and then refilling them with the real categories must leave the
		// filter row visible.
		FilterRowsSnippets.populateFilters(ar, filters, R.layout.map_filter_item, Collections.emptyList(), null);
		FilterRowsSnippets.populateFilters(ar, filters, R.layout.map_filter_item, cats, null);
		assertEquals(View.VISIBLE, filters.getVisibility());
	}

	@Test
	public void trackRules() {
		List<MyLatLng> loop = new ArrayList<>();
		for (double[] p : R1) loop.add(at(p));
		List<List<MyLatLng>> track = Collections.singletonList(loop);
		// a position counts on the track within MAP_NAVI_ALERT_THRESH of a track point
		double deg = AppConfig.MAP_NAVI_ALERT_THRESH / 111195.0;
		assertEquals(new Pair<>(0, 5), MapNaviHelper.getPosOnTrack(track, new MyLatLng(R1[5][0] + deg * 0.98, R1[5][1])));
		assertNull(MapNaviHelper.getPosOnTrack(track, new MyLatLng(R1[5][0] + deg * 1.02, R1[5][1])));
		// the first such point in track order: the loop's end is its start
		assertEquals(new Pair<>(0, 0), MapNaviHelper.getPosOnTrack(track, loop.get(12)));
		// distance left: along the rest of the segment and the later segments, gaps not counted
		List<List<MyLatLng>> split = Arrays.asList(loop.subList(0, 4), loop.subList(6, 9));
		// From (0, 2) the remainder is point 2 to point 3 in the first segment, then all of the
		// second segment (6 to 8); the gap from 3 to 6 is skipped.
		assertEquals(along(2, 3) + along(6, 8), MapNaviHelper.calculateEDA(split, new Pair<>(0, 2)), 0.01);
		// the next direction is the first one after the position; one off the track never is
		List<ContentDirection> dirs = new ArrayList<>();
		// Directions are placed at point 1 (segment 0, index 1), off the track, and at point 7
		// (segment 1, index 1).
		for (double[] p : new double[][]{R1[1], OFF_TRACK, R1[7]}) dirs.add(new ContentDirection(at(p), 0, 0, "", "", ""));
		MapNaviHelper.mapDirectionsToTrack(split, dirs);
		assertEquals(0, MapNaviHelper.getNextDirectionIdx(dirs, new Pair<>(0, 0), loop.get(0)));
		// At (0, 1) the direction at that same position does not count as next, and the off-track
		// one is skipped, giving index 2.
		assertEquals(2, MapNaviHelper.getNextDirectionIdx(dirs, new Pair<>(0, 1), loop.get(1)));
		// At (1, 1) the last on-track direction is at the position itself, so none follows and the
		// result is -1.
		assertEquals(-1, MapNaviHelper.getNextDirectionIdx(dirs, new Pair<>(1, 1), loop.get(7)));
		// a reading within 20 m and 10 s of the last one kept is redundant
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(R1[0][0]);
		fix.setLongitude(R1[0][1]);
		// The second argument is taken as the reading's time in ms. The first reading is kept; at
		// 9000 it is 8 s after the kept one and redundant; at 12000 it is 11 s after and not
		// redundant.
		assertFalse(MapNaviHelper.isRedundant(fix, 1000));
		assertTrue(MapNaviHelper.isRedundant(new Location(fix), 9000));
		assertFalse(MapNaviHelper.isRedundant(new Location(fix), 12000));
	}
}
