/*
 * Robolectric tests for the map screens: the full route map opened from a route page, the services
 * map opened from the drawer, and picking an issue's location on a map. Two further checks cover
 * merging track bounding boxes and loading an image through the proxy. Helpers find the MapView in
 * a view tree, collect its point annotations from the annotation plugin, and name each one by the
 * "name" field of its data or else by its icon image. Each poll in awaitTimed advances the main
 * looper 100 ms so delayed map loaders can run. After filter or camera changes what the map asks
 * for, the tests wait for the markers they expect. Static AppConfig flags and the logged-in user
 * are reset in finally blocks.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.AnnotationManager;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;

import androidx.fragment.app.Fragment;

import android.widget.TextView;
import android.app.AlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteMapFragment;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueDetailFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueFormFragment;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.extras.MapInputFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.SuggestionDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.PointsMapFragmentSkel;

/** Jobs 9, 12 and 20: the full route map, the services map and picking a location on a map. */
public class RouteAndServicesMapTest extends AppTestBase {

	/** Like await, but lets the main looper's clock run on, as it does on a device (the map's loaders wait 350 ms). */
	static void awaitTimed(BooleanSupplier cond) {
		await(() -> {
			// With 100 ms per poll, a loader that waits 350 ms runs on the fourth poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.getAsBoolean();
		});
	}

	static MapView mapIn(View v) {
		// Depth-first search that returns the first MapView found, or null if the tree holds none.
		if (v instanceof MapView) return (MapView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MapView m = mapIn(((ViewGroup) v).getChildAt(i));
				if (m != null) return m;
			}
		return null;
	}

	static List<PointAnnotation> symbols(MapView m) {
		List<PointAnnotation> res = new ArrayList<>();
		// Only PointAnnotationManager instances contribute. Any other manager the plugin holds is
		// skipped.
		for (AnnotationManager am : m.<AnnotationPlugin>getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID").getManagers())
			if (am instanceof PointAnnotationManager) res.addAll(((PointAnnotationManager) am).getAnnotations());
		return res;
	}

	static List<String> titles(MapView m) {
		List<String> res = new ArrayList<>();
		for (PointAnnotation a : symbols(m))
			res.add(a.getData() == null ? a.getIconImage() : a.getData().getAsJsonObject().get("name").getAsString());
		return res;
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events use the same time and the point (10, 10), so the view receives a tap and not
		// a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Release pager → release 1's row → its cover → the route's row. */
	static RouteDetailFragment openRoutePage(LfMainActivity main) {
		ReleaseCoverDetailFragment cover = openRelease(main, "1");
		// The row is searched through the whole view tree and awaited because the cover fills its
		// item box after loading.
		await(() -> rowWith(cover.getView().findViewById(R.id.boxItems), "p101") != null);
		click(rowWith(cover.getView().findViewById(R.id.boxItems), "p101"));
		return awaitFragment(main, RouteDetailFragment.class);
	}

	static View rowWith(View v, String idPage) {
		// Depth-first search that matches any view tagged with a ReleasePage of this id. It
		// returns the first match or null.
		if (v.getTag() instanceof ReleasePage && idPage.equals(((ReleasePage) v.getTag()).getIdPage())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = rowWith(((ViewGroup) v).getChildAt(i), idPage);
				if (r != null) return r;
			}
		return null;
	}

	static PointAnnotation symbol(MapView m, String title) {
		for (PointAnnotation a : symbols(m))
			if (a.getData() != null && title.equals(a.getData().getAsJsonObject().get("name").getAsString())) return a;
		return null;
	}

	/** Taps the marker with this title, then its info window. */
	static void openMarker(MapView m, String title) {
		// A click at the marker's point must open exactly one view annotation, its info window.
		// Clicking that window opens the marker's page.
		m.getMapboxMap().dispatchClick(symbol(m, title).getPoint());
		assertEquals(1, m.getViewAnnotationManager().getAnnotations().size());
		click(m.getViewAnnotationManager().getAnnotations().keySet().iterator().next());
	}

	static MapView awaitMap(LfMainActivity main, Class<? extends Fragment> c, String title) {
		Fragment f = awaitFragment(main, c);
		// Both the map and the named marker are awaited, because markers are added after the
		// loaders' delay.
		awaitTimed(() -> mapIn(f.getView()) != null && symbol(mapIn(f.getView()), title) != null);
		return mapIn(f.getView());
	}

	static void clickRow(View list, String label) {
		ViewGroup g = (ViewGroup) list;
		for (int i = 0; i < g.getChildCount(); i++)
			if (label.equals(((TextView) g.getChildAt(i).findViewById(R.id.txtRight)).getText().toString())) click(g.getChildAt(i));
	}

	static void camera(MapView m, double lon, double lat, double zoom) {
		m.getMapboxMap().setCamera(new CameraOptions.Builder().center(Point.fromLngLat(lon, lat)).zoom(zoom).build());
	}

	static MapView openFullMap(LfMainActivity main) {
		RouteDetailFragment page = openRoutePage(main);
		await(() -> mapIn(page.getView()) != null);
		// Tapping the embedded map on the route page opens the full route map. The issue marker
		// "Fallen tree" shows that its data has arrived.
		tap(mapIn(page.getView()));
		return awaitMap(main, RouteMapFragment.class, "Fallen tree");
	}

	/** Opens the route map's filter, turns these rows on and closes it; gives the number of rows. */
	static int filter(LfMainActivity main, String... labels) {
		RouteMapFragment map = (RouteMapFragment) current(main);
		// The filter item is clicked on every poll until scrCats gets a tag, which happens once
		// the categories are in.
		awaitTimed(() -> { shadowOf(main).clickMenuItem(R.id.mnFilter); return map.getView().findViewById(R.id.scrCats).getTag() != null; });
		View cats = map.getView().findViewById(R.id.llCats);
		for (String l : labels) clickRow(cats, l);
		click(map.getView().findViewById(R.id.btCloseFilter));
		// The row count is read after the filter closes and counts every category row, not only
		// the ones turned on.
		return ((ViewGroup) cats).getChildCount();
	}

	static int count(MapView m, String title) {
		int n = 0;
		for (String t : titles(m)) if (t.equals(title)) n++;
		return n;
	}

	@Test
	public void trackAreasSkipAnEmptySegment() {
		List<MyLatLng> segment = Arrays.asList(new MyLatLng(Point.fromLngLat(11.2, 46.0)), new MyLatLng(Point.fromLngLat(11.3, 46.1)));
		// Merging a segment's box with an empty segment must give the segment's own box.
		// MapData.area must give the same box when it holds an empty area.
		CoordinateBounds merged = BBoxHelper.mergeBBoxMy(Arrays.asList(segment, new ArrayList<>()));
		assertEquals(BBoxHelper.forgeBBoxMy(segment), merged);
		MapData data = new MapData();
		data.addArea(MyLatLng.castLatLng(segment));
		data.addArea(new ArrayList<>());
		assertEquals(merged, data.area());
	}

	@Test
	public void layerItemImageAddressWithItsOwnParametersGoesWholeThroughTheProxy() throws Exception {
		// The image address carries its own query parameters. The proxy must pass it whole, so the
		// bytes must equal the stub file. The port comes from the semca.port property and defaults
		// to 8089.
		String image = "http://127.0.0.1:" + Integer.getInteger("semca.port", 8089) + "/getIcon?size=64&assetName=layer/castello.jpg";
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/layer/castello.jpg")),
				NetworkHelper.httpsGetRawRequest(SEMCAInterface.getProxyImageURL(image), 0));
	}

	@Test
	public void servicesNearTheRouteOnlyWhenTheRadiusFilterIsOn() {
		// The radius filter limits services to those near the track. The flag is set back to null
		// in finally.
		AppConfig.FEAT_SERVICES_ROUTE_RADIUS_FILTER = 1;
		try {
			LfMainActivity main = launch(null);
			MapView mv = openFullMap(main);
			Point c = mv.getMapboxMap().getCameraState().getCenter();
			filter(main, "Bars and restaurants", "Castles");
			// Zoom 10 on the route's centre widens the visible box, so farther services can be
			// asked for.
			camera(mv, c.longitude(), c.latitude(), 10);
			awaitTimed(() -> symbol(mv, "Castel Selva") != null);
			// Agritur Levico and Calisio inn are in the box but kilometres from the track
			assertEquals(2, count(mv, "Bar Al Lago"));
			assertNull(symbol(mv, "Agritur Levico"));
			assertNull(symbol(mv, "Calisio inn"));
		} finally {
			AppConfig.FEAT_SERVICES_ROUTE_RADIUS_FILTER = null;
		}
	}

	@Test
	public void fullRouteMapFromTheRoutePage() {
		LfMainActivity main = launch(null);
		// track (its waypoint), children, the route's issue and the suggestions; no service until a category is on
		MapView mv = openFullMap(main);
		// Titles come in the order the managers hold them: the track's waypoint, the children, the
		// issue and the suggestion.
		assertEquals(Arrays.asList("wpt_Start", "Calceranica beach", "Tenna fort", "Bar Al Lago", "Fallen tree", "Fontana al parco"), titles(mv));
		assertFalse(mv.<AnnotationPlugin>getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID").getManagers().isEmpty());
		Point routeCentre = mv.getMapboxMap().getCameraState().getCenter();
		assertEquals(6, filter(main, "Bars and restaurants", "Castles")); // 4 service categories, 2 layers
		// only what lies in the visible box: a wider view brings the farther bars and castles
		awaitTimed(() -> titles(mv).size() == 7);
		assertNull(symbol(mv, "Castel Pergine"));
		camera(mv, routeCentre.longitude(), routeCentre.latitude(), 10);
		awaitTimed(() -> symbol(mv, "Castel Pergine") != null && symbol(mv, "Agritur Levico") != null);
		assertNull(symbol(mv, "Lake car park"));
		openMarker(mv, "Agritur Levico");
		PointDetailFragment p = awaitFragment(main, PointDetailFragment.class);
		// The point page receives the service as a PointLite under "point", and s8 is the tapped
		// marker's id.
		assertEquals("s8", ((PointLite) p.getArguments().getSerializable("point")).getId());
		awaitTimed(() -> p.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		main.onBackPressed();
		openMarker(awaitMap(main, RouteMapFragment.class, "Fontana al parco"), "Fontana al parco");
		awaitFragment(main, SuggestionDetailFragmentSkel.class);
		main.onBackPressed();
		openMarker(awaitMap(main, RouteMapFragment.class, "Fallen tree"), "Fallen tree");
		awaitFragment(main, IssueDetailFragment.class);
		main.onBackPressed();
		MapView back = awaitMap(main, RouteMapFragment.class, "Castel Pergine");
		assertEquals(10, back.getMapboxMap().getCameraState().getZoom(), 0.01); // the camera the user left
		openMarker(back, "Castel Pergine");
		// Castel Pergine's info window opens its web address instead of a page in the app.
		assertEquals("https://www.example.org/castelli/pergine", shadowOf(main).getNextStartedActivity().getDataString());
		// btCenterContent moves the camera back to the route's centre, which is checked to within
		// 1e-6 degrees.
		click(current(main).getView().findViewById(R.id.btCenterContent));
		assertEquals(routeCentre.latitude(), back.getMapboxMap().getCameraState().getCenter().latitude(), 1e-6);
	}

	@Test
	@Config(shadows = NavigatorAndARTest.ShadowLocationServices.class)
	public void centreOnMeMovesTheCameraToTheDevice() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(46.05);
		l.setLongitude(11.2);
		l.setTime(System.currentTimeMillis());
		// The simulated GPS fix is set before launch, so the shadowed location services can report
		// it when the button is pressed.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		LfMainActivity main = launch(null);
		MapView mv = openFullMap(main);
		click(current(main).getView().findViewById(R.id.btCenterLocation));
		awaitTimed(() -> Math.abs(mv.getMapboxMap().getCameraState().getCenter().latitude() - 46.05) < 1e-6
				&& Math.abs(mv.getMapboxMap().getCameraState().getCenter().longitude() - 11.2) < 1e-6);
	}

	@Test
	public void servicesMapFromTheDrawer() {
		LfMainActivity main = launch(null);
		// The drawer's services item opens the services map.
		click(main.findViewById(R.id.mnServizi));
		PointsMapFragmentSkel f = awaitFragment(main, PointsMapFragmentSkel.class);
		awaitTimed(() -> { // the filter opens once the categories are in
			// clickMenuItem throws NullPointerException while the filter item is missing. The
			// catch turns that into another poll.
			try { shadowOf(main).clickMenuItem(R.id.mnFilter); } catch (NullPointerException e) { return false; }
			return true;
		});
		clickRow(f.getView().findViewById(R.id.llCats), "Mountain huts");
		// A second click on the filter item closes the filter panel.
		shadowOf(main).clickMenuItem(R.id.mnFilter);
		MapView mv = mapIn(f.getView());
		camera(mv, 11.24, 46.04, 10);
		awaitTimed(() -> symbol(mv, "Rifugio Panarotta") != null);
		assertEquals(Arrays.asList("Rifugio Marzola", "Rifugio Panarotta"), titles(mv));
		camera(mv, 11.29, 46.04, 12); // Marzola is now out of the box
		awaitTimed(() -> titles(mv).size() == 1);
		camera(mv, 11.18, 46.035, 12); // a pan of some 9 km brings the box's own huts
		awaitTimed(() -> symbol(mv, "Rifugio Marzola") != null);
		assertEquals(Arrays.asList("Rifugio Marzola"), titles(mv));
		openMarker(mv, "Rifugio Marzola");
		PointDetailFragment p = awaitFragment(main, PointDetailFragment.class);
		// A point opened from the services map carries a "service" argument set to true.
		assertTrue(p.getArguments().getBoolean("service"));
	}

	@Test
	public void servicesMapKeepsItsCategoriesWhenTheActivityIsRecreated() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LfSplashActivity.class);
		// The main activity is started with the intent the splash activity queues, as it is on a
		// device.
		Activity splash = Robolectric.buildActivity(LfSplashActivity.class, i).setup().get();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		ActivityController<LfMainActivity> c = Robolectric.buildActivity(LfMainActivity.class, next[0]).setup();
		await(() -> current(c.get()) != null);
		click(c.get().findViewById(R.id.mnServizi));
		awaitFragment(c.get(), PointsMapFragmentSkel.class);
		// recreate destroys the activity and builds a new one, so c.get() returns a different
		// instance afterwards.
		c.recreate();
		LfMainActivity main = c.get();
		PointsMapFragmentSkel f = awaitFragment(main, PointsMapFragmentSkel.class);
		assertEquals(main.getString(R.string.services_title), main.getSupportActionBar().getTitle().toString());
		awaitTimed(() -> {
			try { shadowOf(main).clickMenuItem(R.id.mnFilter); } catch (NullPointerException e) { return false; }
			return true;
		});
		// After recreation the filter still lists all four service categories.
		assertEquals(4, ((ViewGroup) f.getView().findViewById(R.id.llCats)).getChildCount());
	}

	@Test
	public void pickALocationForAnIssue() {
		// The test needs a logged-in user, and login is asserted to return null before going on.
		// logout in finally clears that user for later tests.
		assertNull(SEMCAUser.login("mario.rossi@example.com", "password1"));
		try {
			LfMainActivity main = launch(null);
			RouteDetailFragment page = openRoutePage(main);
			await(() -> mapIn(page.getView()) != null);
			tap(mapIn(page.getView()));
			RouteMapFragment map = awaitFragment(main, RouteMapFragment.class);
			click(map.getView().findViewById(R.id.btFeedback));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The first item of the feedback dialog opens the issue form.
			d.getListView().performItemClick(null, 0, 0);
			IssueFormFragment form = awaitFragment(main, IssueFormFragment.class);
			click(form.getView().findViewById(R.id.btMapInput));
			MapInputFragmentSkel input = awaitFragment(main, MapInputFragmentSkel.class);
			MapView mv = mapIn(input.getView());
			await(() -> mv.getMapboxMap().getStyle() != null);
			// The camera centre at zoom 15 becomes the picked location when btSelectLocation is
			// clicked.
			camera(mv, 11.25, 46.03, 15);
			click(input.getView().findViewById(R.id.btSelectLocation));
			awaitFragment(main, IssueFormFragment.class);
			// selectedLocation is a static field, so its value can be read after the picker has
			// closed.
			assertEquals(46.03, MapInputFragmentSkel.selectedLocation.getLatitude(), 1e-9);
			assertEquals(11.25, MapInputFragmentSkel.selectedLocation.getLongitude(), 1e-9);
			// The form shows the picked point as MyLatLng's pretty degree string.
			assertEquals(new MyLatLng(46.03, 11.25).toPrettyDegreeString(), ((TextView) form.getView().findViewById(R.id.txtMapInput)).getText().toString());
		} finally {
			SEMCAUser.logout();
		}
	}
}
