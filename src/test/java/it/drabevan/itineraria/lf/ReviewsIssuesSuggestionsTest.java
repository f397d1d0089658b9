/*
 * Robolectric tests for user feedback: reviews of a point and of a release, a problem reported
 * from a route map, and a suggested place on that map. Each test navigates through real screens
 * with the helpers below: awaitView searches the current fragment's shown views, pickPhoto answers
 * the image request, and pickOnMap chooses a position on the map input screen. The form tests
 * submit invalid input first and check the validation toast, then complete the form, submit it,
 * and find the result on the server or on the route map. The login state is shared through
 * SEMCAUser, so logout runs after each test.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Predicate;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteMapFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueDetailFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueFormFragment;
import it.drabevan.itineraria.lf.fragments.extras.ReviewFormFragment;
import it.drabevan.itineraria.lf.fragments.extras.ReviewListFragment;
import it.drabevan.itineraria.lf.fragments.extras.SuggestionFormFragment;
import it.drabevan.itineraria.lf.fragments.user.UserLoginFragment;
import it.drabevan.semcaskel.fragments.extras.MapInputFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.SuggestionDetailFragmentSkel;

/** Jobs 17-19: reviews with photos, a problem reported on a route, a suggested place. */
public class ReviewsIssuesSuggestionsTest extends AppTestBase {

	@After
	public void logout() {
		// Logs out after each test so the next one starts as a guest.
		SEMCAUser.logout();
	}

	@Test
	public void pointReviewWithPhotosIsPostedAndListed() throws Exception {
		// The nano-time suffix gives each run a new nickname and email, so the registration cannot
		// clash with an earlier run's.
		String nick = "rev" + System.nanoTime();
		assertNull(SEMCAUser.register("Rita", "Verdi", nick + "@example.com", "secret1", nick, new JSONObject(), true, false));
		LfMainActivity main = launch(null);
		openPage(main, "p102");
		PointDetailFragment point = awaitFragment(main, PointDetailFragment.class);
		// Opens the review form from the point page.
		click(awaitView(main, v -> v.getId() == R.id.btAddReview));
		ReviewFormFragment form = awaitFragment(main, ReviewFormFragment.class);
		View f = form.getView();
		((EditText) f.findViewById(R.id.edMessage)).setText("Prato curato, acqua fresca");
		// Submitting with no rating is refused with the rating toast.
		click(f.findViewById(R.id.btSubmit));
		assertToast(R.string.dv_rating_not_selected);
		((RatingBar) f.findViewById(R.id.rtnBar)).setRating(4);
		((EditText) f.findViewById(R.id.edMessage)).setText("");
		// With a rating but an empty message, the message toast shows and the form stays on
		// screen.
		click(f.findViewById(R.id.btSubmit));
		assertToast(R.string.dv_message_empty);
		assertTrue(current(main) == form);
		((EditText) f.findViewById(R.id.edMessage)).setText("Prato curato, acqua fresca");
		// Photos go into slots 1 and 3, leaving slot 2 empty.
		pickPhoto(main, f.findViewById(R.id.imgForm1));
		pickPhoto(main, f.findViewById(R.id.imgForm3));
		click(f.findViewById(R.id.btSubmit));
		// A successful post returns to the point page.
		await(() -> current(main) == point && point.getView() != null);
		assertToast(R.string.review_ins_done);

		// Only the read-more button inside the reviews box, and only while it has a listener,
		// opens the full list.
		click(awaitView(main, v -> v.getId() == R.id.btReadMore && v.hasOnClickListeners() && inside(v, R.id.boxReviews)));
		ReviewListFragment list = awaitFragment(main, ReviewListFragment.class);
		awaitView(main, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Prato curato, acqua fresca"));
		ContentReview mine = null;
		// Finds this user's review among the reviews of the list's source; if none matches, mine
		// stays null and the next line throws.
		for (ContentReview r : SEMCAInterface.getContentReviews((PointLite) list.getArguments().getSerializable("source"), false))
			if (nick.equals(r.getUserLabel())) mine = r;
		assertEquals(4, mine.getScore());
		// Both photos were stored, even though slot 2 was skipped.
		assertEquals(2, mine.getImages().length);
		byte[] jpeg = NetworkHelper.httpsGetRawRequest(mine.getImages()[1]);
		// The second stored image starts with bytes FF D8, the JPEG start-of-image marker.
		assertTrue((jpeg[0] & 255) == 0xFF && (jpeg[1] & 255) == 0xD8);
	}

	@Test
	public void releaseReviewListAsksLoginAndRefusesASecondReview() {
		SEMCAUser.logout();
		LfMainActivity main = launch(null);
		openRelease(main);
		click(awaitView(main, v -> v.getId() == R.id.btReadMore && v.hasOnClickListeners() && inside(v, R.id.boxReviews)));
		ReviewListFragment list = awaitFragment(main, ReviewListFragment.class);
		// Release 1 already has two reviews in its list.
		await(() -> ((ViewGroup) list.getView().findViewById(R.id.lvList)).getChildCount() == 2);
		click(list.getView().findViewById(R.id.btAddReview));
		// Tapping add as a guest opens the login form first, and logging in leads to the review
		// form.
		logIn(main);
		ReviewFormFragment form = awaitFragment(main, ReviewFormFragment.class);
		// The photo slots are hidden on a release review.
		assertEquals(View.GONE, form.getView().findViewById(R.id.boxImgForm).getVisibility());
		((RatingBar) form.getView().findViewById(R.id.rtnBar)).setRating(5);
		((EditText) form.getView().findViewById(R.id.edMessage)).setText("Ancora bello");
		click(form.getView().findViewById(R.id.btSubmit));
		// This user has already reviewed the release, so the second review is refused and the form
		// stays.
		await(() -> getString(R.string.review_ins_duplicate).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current(main) == form);
	}

	@Test
	public void issueReportedOnTheRouteShowsOnItsMapAndOpens() throws Exception {
		SEMCAUser.logout();
		LfMainActivity main = launch(null);
		openPage(main, "p101");
		openRouteMap(main);
		click(main.findViewById(R.id.btFeedback));
		// Item 0 of the feedback dialog opens the problem form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		logIn(main);
		IssueFormFragment form = awaitFragment(main, IssueFormFragment.class);
		View f = form.getView();
		await(() -> f.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		((EditText) f.findViewById(R.id.edMessage)).setText("Ponte chiuso per lavori");
		click(f.findViewById(R.id.btSubmit));
		// A message alone is refused for lack of a category.
		assertToast(R.string.dv_category_not_selected);
		click(f.findViewById(R.id.btCatInput));
		// Picking item 2 sets a category label that differs from the placeholder.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String category = ((TextView) f.findViewById(R.id.txtCatInput)).getText().toString();
		assertTrue(!category.equals(getString(R.string.category_selection_placeholder)));
		click(f.findViewById(R.id.btSubmit));
		// no position known (no GPS fix here): the form asks for one
		assertToast(R.string.dv_gps_not_selected);
		// Picks the position by hand on the map.
		pickOnMap(main, 46.0213, 11.2821);
		pickPhoto(main, f.findViewById(R.id.imgForm2));
		// After submitting, the new problem's marker is opened from the route map by its category
		// label.
		submitAndFindOnMap(main, f, R.string.issue_ins_done, 46.0213, 11.2821, category);
		IssueDetailFragment detail = awaitFragment(main, IssueDetailFragment.class);
		// The opened detail shows the message that was sent.
		await(() -> ((TextView) detail.getView().findViewById(R.id.txtMessage)).getText().toString().equals("Ponte chiuso per lavori"));
	}

	@Test
	public void suggestedPlaceShowsOnTheMapAndOpens() throws Exception {
		// The test expects login to return null.
		assertNull(SEMCAUser.login("mario.rossi@example.com", "password1"));
		LfMainActivity main = launch(null);
		openPage(main, "p101");
		openRouteMap(main);
		click(main.findViewById(R.id.btFeedback));
		// Item 1 of the feedback dialog opens the suggestion form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		SuggestionFormFragment form = awaitFragment(main, SuggestionFormFragment.class);
		View f = form.getView();
		await(() -> f.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		// the fixed category, with the suggestions icon
		assertEquals(getString(R.string.my_suggestion_dialog), ((TextView) f.findViewById(R.id.txtCatInput)).getText().toString());
		// The category is fixed, so its button has no listener.
		assertTrue(!f.findViewById(R.id.btCatInput).hasOnClickListeners());
		ImageView catIcon = f.findViewById(R.id.imgCatInput);
		await(() -> catIcon.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) catIcon.getDrawable()).getBitmap();
		// Compares a single pixel at (16, 16) of the shown icon with the same pixel of the decoded
		// suggestions drawable.
		assertEquals(BitmapFactory.decodeResource(main.getResources(), R.drawable.my_ic_suggestions).getPixel(16, 16), shown.getPixel(16, 16));
		((EditText) f.findViewById(R.id.edMessage)).setText("Acqua potabile tutto l'anno");
		click(f.findViewById(R.id.btSubmit));
		// A suggestion with no title is refused.
		assertToast(R.string.dv_title_empty);
		((EditText) f.findViewById(R.id.edTitle)).setText("Fontana del ponte");
		pickOnMap(main, 46.0307, 11.3012);
		pickPhoto(main, f.findViewById(R.id.imgForm1));
		// Its marker is found on the route map by its title.
		submitAndFindOnMap(main, f, R.string.suggestion_ins_done, 46.0307, 11.3012, "Fontana del ponte");
		SuggestionDetailFragmentSkel detail = awaitFragment(main, SuggestionDetailFragmentSkel.class);
		await(() -> ((TextView) detail.getView().findViewById(R.id.txtTitle)).getText().toString().equals("Fontana del ponte"));
	}

	// ---- helpers

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Sends the form, back on the route map with the given toast, then opens the new marker from the route page again. */
	private static void submitAndFindOnMap(LfMainActivity main, View f, int doneToast, double lat, double lon, String title) {
		// After submitting, the app returns to the route map with the given toast; going back to
		// the route page and opening the map again shows the new marker.
		click(f.findViewById(R.id.btSubmit));
		await(() -> current(main) instanceof RouteMapFragment && current(main).getView() != null);
		assertToast(doneToast);
		main.onBackPressed();
		awaitFragment(main, RouteDetailFragment.class);
		openRouteMap(main);
		openMarker(main, lat, lon, title);
	}

	private static void assertToast(int id) {
		assertEquals(getString(id), ShadowToast.getTextOfLatestToast());
	}

	private static View find(View v, Predicate<View> p) {
		// Depth-first search that checks the view before its children and returns the first match,
		// or null when none matches.
		if (p.test(v)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), p);
			if (r != null) return r;
		}
		return null;
	}

	private static boolean inside(View v, int parentId) {
		// Walks the parent chain while parents are views, so it stops at the view root.
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (((View) p).getId() == parentId) return true;
		return false;
	}

	/** Waits for a view the current screen shows that matches. */
	private static View awaitView(LfMainActivity main, Predicate<View> p) {
		View[] r = new View[1];
		// Only views that are shown are tested, and the result goes out through the array.
		await(() -> current(main) != null && current(main).getView() != null && (r[0] = find(current(main).getView(), v -> v.isShown() && p.test(v))) != null);
		return r[0];
	}

	/** Release 1 from the home list. */
	private static void openRelease(LfMainActivity main) {
		// Clicks the home row whose tag is the release with id 1.
		click(awaitView(main, v -> v.getTag() instanceof ReleaseLite && "1".equals(((ReleaseLite) v.getTag()).getIdRelease())));
		awaitFragment(main, ReleaseCoverDetailFragment.class);
	}

	/** Release 1 → route page p101 (→ point page p102). */
	private static void openPage(LfMainActivity main, String page) {
		openRelease(main);
		// p101 is opened alone; any other page is reached through p101 first, and each tap waits
		// until the cover is no longer current.
		for (String p : page.equals("p101") ? new String[]{"p101"} : new String[]{"p101", page}) {
			click(awaitView(main, v -> v.getTag() instanceof ReleasePage && p.equals(((ReleasePage) v.getTag()).getIdPage()) && v.hasOnClickListeners()));
			await(() -> !(current(main) instanceof ReleaseCoverDetailFragment) && current(main).getView() != null);
		}
	}

	/** Taps the route page's mini map. */
	private static RouteMapFragment openRouteMap(LfMainActivity main) {
		awaitFragment(main, RouteDetailFragment.class);
		// Waits for the p102 row, so the route page has loaded before its mini map is touched.
		awaitView(main, v -> v.getTag() instanceof ReleasePage && "p102".equals(((ReleasePage) v.getTag()).getIdPage()));
		MapView mini = (MapView) awaitView(main, v -> v instanceof MapView);
		long t = SystemClock.uptimeMillis();
		// A down and an up at (10, 10) with the same timestamp, which the map takes as a tap.
		mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		return awaitFragment(main, RouteMapFragment.class);
	}

	/** Logs in as u1 through the login form the app opened. */
	private static void logIn(LfMainActivity main) {
		UserLoginFragment login = awaitFragment(main, UserLoginFragment.class);
		await(() -> login.getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		((EditText) login.getView().findViewById(R.id.edUsername)).setText("mario.rossi@example.com");
		((EditText) login.getView().findViewById(R.id.edPassword)).setText("password1");
		click(login.getView().findViewById(R.id.btLogin));
		await(() -> !(current(main) instanceof UserLoginFragment));
	}

	/** Answers the image request a photo slot starts with a small JPEG. */
	private static void pickPhoto(LfMainActivity main, View slot) throws Exception {
		click(slot);
		// Tapping a photo slot must start a get-content request for a result.
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
		// A new content URI for each call, serving the bytes of a JPEG read from the stub server's
		// files.
		Uri uri = Uri.parse("content://photos/" + System.nanoTime() + ".jpg");
		byte[] jpg = Files.readAllBytes(Paths.get("stubs/server/data/files/img/pt1b.jpg"));
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpg));
		shadowOf(main).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
		// The slot takes a tag once it holds the image.
		await(() -> slot.getTag() != null);
	}

	/** Opens the form's map input, moves the map there and confirms. */
	private static void pickOnMap(LfMainActivity main, double lat, double lon) {
		Fragment form = current(main);
		click(form.getView().findViewById(R.id.btMapInput));
		awaitFragment(main, MapInputFragmentSkel.class);
		((MapView) awaitView(main, v -> v instanceof MapView)).getMapboxMap().setCamera(new CameraOptions.Builder().center(Point.fromLngLat(lon, lat)).build());
		click(main.findViewById(R.id.btSelectLocation));
		await(() -> current(main) == form && form.getView() != null);
		// The chosen latitude must match within 1e-6, and the form shows the position as the
		// location's degree string.
		assertEquals(lat, MapInputFragmentSkel.selectedLocation.getLatitude(), 1e-6);
		assertEquals(MapInputFragmentSkel.selectedLocation.toPrettyDegreeString(), ((TextView) form.getView().findViewById(R.id.txtMapInput)).getText().toString());
	}

	/** Taps the route map where the marker is, then its info window. */
	private static void openMarker(LfMainActivity main, double lat, double lon, String title) {
		MapView map = (MapView) awaitView(main, v -> v instanceof MapView);
		// the map loads its markers a moment after the camera settles
		await(() -> {
			// Each pass runs the main looper for 400 ms and clicks at the marker, until an info
			// window with the title appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			map.getMapboxMap().dispatchClick(Point.fromLngLat(lon, lat));
			return find(map, v -> v.getId() == R.id.infowindow_title && ((TextView) v).getText().toString().equals(title)) != null;
		});
		// Clicks every view annotation, which opens the marker's detail page.
		for (View w : map.getViewAnnotationManager().getAnnotations().keySet()) click(w);
	}
}
