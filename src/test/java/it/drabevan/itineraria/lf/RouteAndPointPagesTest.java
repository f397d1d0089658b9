/*
 * Robolectric tests that drive LfMainActivity from a release cover into route, point and promotion
 * pages, and check what each loaded view shows and which fragments or intents its buttons open.
 * openChild opens a release, clicks a row of the cover's item box with clickRow, and returns the
 * page awaitLoaded finds once its R.id.content is visible. Full-screen hosts such as
 * LandscapeActivity and SinglePageActivity are reached through follow, which builds the activity
 * from the intent the previous one queued. hosted then reads the single fragment in that host's
 * placeholder. Static AppConfig flags changed by a test are put back in a finally block so later
 * tests see the earlier value.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.Page;
import it.drabevan.android.semcalib.model.contents.ContentDirection;
import it.drabevan.android.semcalib.model.contents.Point;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.components.InstanceProfileViewSmall;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ProfileViewFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteMapFragment;
import it.drabevan.itineraria.lf.fragments.extras.ReviewListFragment;
import it.drabevan.itineraria.lf.fragments.user.UserLoginFragment;
import it.drabevan.semcaskel.LandscapeActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.SinglePageActivity;
import it.drabevan.semcaskel.components.profile.ProfileView;
import it.drabevan.semcaskel.components.profile.ProfileViewSmall;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.FavoritesStorage;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.MapNaviHelper;
import it.drabevan.semcaskel.fragments.experience.PromotionDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.GalleryFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.VideoFragmentSkel;

/** Jobs 4, 5, 8 and 21: route page, point and service page, full-screen hosts, promotions. */
public class RouteAndPointPagesTest extends AppTestBase {

	/** Opens a release from the list of the home page and the given child page from its cover. */
	private Fragment openChild(LfMainActivity main, String idRelease, String idPage) {
		// The cover must be open before its item box is read. The fragment returned is whatever is
		// current once content shows, so callers cast it to the page type they expect.
		ReleaseCoverDetailFragment cover = openRelease(main, idRelease);
		clickRow(cover.getView().findViewById(R.id.boxItems), idPage);
		return awaitLoaded(() -> current(main));
	}

	/** Clicks the row of a box's item list whose page has the given id. */
	private static void clickRow(View box, String idPage) {
		ViewGroup rows = box.findViewById(R.id.llItemList);
		// Rows are added after the cover's data loads, so the loop first waits for at least one
		// child.
		await(() -> rows.getChildCount() > 0);
		// Each row's tag must be a ReleasePage or the cast throws. Every row whose id matches is
		// clicked, and none is clicked if no id matches.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (idPage.equals(((ReleasePage) rows.getChildAt(i).getTag()).getIdPage())) click(rows.getChildAt(i));
	}

	/** Waits for the fragment to show its loaded content. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T awaitLoaded(Supplier<Fragment> f) {
		// The supplier is read again on every poll because the current fragment changes while the
		// new page is being committed. A page still showing its loader has no visible R.id.content
		// and is not returned.
		await(() -> f.get() != null && f.get().getView() != null && f.get().getView().findViewById(R.id.content) != null
				&& f.get().getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		// The cast is unchecked, so a wrong page type surfaces as a ClassCastException where the
		// caller assigns the result.
		return (T) f.get();
	}

	/**
	 * Takes the intent the activity last started, checks that it targets class c, and builds that
	 * activity through create, start and resume. If nothing was started, getComponent is called on
	 * null and the test fails.
	 */
	private static <T extends FragmentActivity> T follow(Activity from, Class<T> c) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/**
	 * Full-screen hosts keep their single fragment in R.id.fragmentPlaceholder. The result is null
	 * until that fragment is committed.
	 */
	private static Fragment hosted(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
	}

	private static void back(LfMainActivity main) {
		// Running the pending transactions completes the pop before the caller reads the current
		// fragment.
		main.onBackPressed();
		main.getSupportFragmentManager().executePendingTransactions();
	}

	private static ViewPager pager(View gallery) {
		// Gallery containers hold their ViewPager as first child. The cast fails if that layout
		// changes.
		return (ViewPager) ((ViewGroup) gallery).getChildAt(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks the button and returns the activity intent it started, if any. */
	private static Intent started(Activity a, View button) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what this
		// click started, or null.
		click(button);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void loadedPagesAndContentsCanBeHandedOnSerialized() throws Exception {
		launch(null);
		// Writing to the stream fails with NotSerializableException if anything reachable from the
		// page, point or direction cannot be serialized, and that fails the test.
		ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
		Page page = SEMCAInterface.getPageDetail(RuntimeEnvironment.getApplication(), "credits");
		Point point = SEMCAInterface.getContent(new PointLite("pt1", "", "", null, null), false, true);
		point.setMetaInternals(new JSONObject()); // as a release page asked with its meta internals does
		assertTrue(page.isLoaded());
		out.writeObject(page);
		out.writeObject(point);
		ContentDirection d = new ContentDirection(new MyLatLng(46.0, 11.2), 0, 0, "", "", null);
		// The direction is written only after mapDirectionsToTrack has run on it. Whatever that
		// call leaves on it must serialize too.
		MapNaviHelper.mapDirectionsToTrack(Arrays.asList(Arrays.asList(new MyLatLng(46.0, 11.2))), Arrays.asList(d));
		out.writeObject(d);
	}

	@Test
	public void routePageShowsGalleryInfographicsPoisPromotionsAndOpensPointAndMap() {
		LfMainActivity main = launch(null);
		RouteDetailFragment route = (RouteDetailFragment) openChild(main, "1", "p101");
		View v = route.getView();
		assertEquals("Lake Caldonazzo loop", text(v, R.id.txtTitle));
		// two route images, then the images of its three child points
		assertEquals(5, pager(v.findViewById(R.id.imgGlr)).getAdapter().getCount());
		ViewGroup info = v.findViewById(R.id.grdInfographics);
		// The third infographic cell shows the route's duration.
		assertEquals("1h 30'", text(info.getChildAt(2), R.id.txtTextTop));
		assertEquals(3, ((ViewGroup) v.findViewById(R.id.boxItems).findViewById(R.id.llItemList)).getChildCount());
		View promos = v.findViewById(R.id.boxContentPromos);
		// Promotions load after the page content, so their box is awaited before its rows are
		// counted.
		await(() -> promos.getVisibility() == View.VISIBLE);
		assertEquals(1, ((RecyclerView) promos.findViewById(R.id.lvRowList)).getAdapter().getItemCount());

		clickRow(v.findViewById(R.id.boxItems), "p103");
		PointDetailFragment point = awaitLoaded(() -> current(main));
		assertEquals("Tenna fort", text(point.getView(), R.id.txtTitle));
		// no web address: only its button is hidden
		assertEquals(View.GONE, point.getView().findViewById(R.id.btWeb).getVisibility());
		assertEquals(View.VISIBLE, point.getView().findViewById(R.id.btPhone).getVisibility());
		back(main);
		// Going back shows the route again. awaitLoaded returns it once its content is visible.
		route = awaitLoaded(() -> current(main));
		click(route.getView().findViewById(R.id.btMapFull));
		awaitFragment(main, RouteMapFragment.class);
	}

	@Test
	public void pointPageShowsGalleryTextContactsAndReviews() {
		LfMainActivity main = launch(null);
		RouteDetailFragment route = (RouteDetailFragment) openChild(main, "1", "p101");
		clickRow(route.getView().findViewById(R.id.boxItems), "p102");
		PointDetailFragment point = awaitLoaded(() -> current(main));
		View v = point.getView();
		assertEquals(2, pager(v.findViewById(R.id.imgGlr)).getAdapter().getCount());
		assertEquals(View.GONE, v.findViewById(R.id.mapPlaceholder).getVisibility());
		assertTrue(text(v, R.id.txtText).startsWith("Wide beach with lawn and pier."));

		// Navigate opens a google.navigation address built from the point's coordinates. Web opens
		// the point's own address.
		assertEquals("google.navigation:q=46.005,11.247", started(main, v.findViewById(R.id.btNavigate)).getDataString());
		assertEquals("https://www.example.org/spiaggia", started(main, v.findViewById(R.id.btWeb)).getDataString());
		// Phone first shows a confirmation dialog. Only its positive button starts ACTION_DIAL,
		// with the number as the URI's scheme-specific part.
		click(v.findViewById(R.id.btPhone));
		Intent dial = started(main, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+39 0461 000001", dial.getData().getSchemeSpecificPart());

		ViewGroup reviews = v.findViewById(R.id.boxReviews).findViewById(R.id.llItemList);
		assertEquals(2, reviews.getChildCount());
		// leaving the app for a moment reloads the page on the same view, without doubling its reviews
		ReleasePagesTest.pauseAndResume(main, point);
		assertEquals(2, reviews.getChildCount());
		// Read more on a review opens the full review list.
		click(reviews.getChildAt(0).findViewById(R.id.btReadMore));
		awaitFragment(main, ReviewListFragment.class);
	}

	@Test
	public void profileOpensFullScreenAndItsMarkersOpenTheirPagesInASinglePage() throws Exception {
		LfMainActivity main = launch(null);
		View v = openChild(main, "4", "p401").getView();
		// The profile box becomes visible only once the route's track has loaded.
		await(() -> v.findViewById(R.id.boxProfile).getVisibility() == View.VISIBLE);
		// the small profile's header names the track's highest and lowest elevation (1096 m and 430 m)
		ViewGroup small = v.findViewById(R.id.altimProfile);
		List<String> drawn = new ArrayList<>();
		// This Canvas subclass records every string the view draws, so the header text can be
		// checked without reading pixels.
		small.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertTrue(drawn.toString(), drawn.contains("Max 1096 m - Min 430 m"));
		// Clicking the small profile starts LandscapeActivity, which hosts the full
		// ProfileViewFragment.
		click(v.findViewById(R.id.altimProfile));
		LandscapeActivity land = follow(main, LandscapeActivity.class);
		await(() -> hosted(land) instanceof ProfileViewFragment && hosted(land).getView() != null);
		ViewGroup profile = hosted(land).getView().findViewById(R.id.altimProfile);
		// The full ProfileView is added to its container after loading, so the test waits for that
		// child.
		await(() -> ((ViewGroup) profile.getChildAt(0)).getChildCount() > 0);
		ProfileView prf = (ProfileView) ((ViewGroup) profile.getChildAt(0)).getChildAt(0);
		// markers is private, so reflection reads the first marker, its screen position and its
		// related page.
		Field f = ProfileView.class.getDeclaredField("markers");
		f.setAccessible(true);
		List<?> markers = (List<?>) f.get(prf);
		ProfileView.MarkerPos m = (ProfileView.MarkerPos) markers.get(0);
		// The wait ends once the marker's x is non-negative, meaning the view has placed it on
		// screen.
		await(() -> m.screenPos[0] >= 0);
		// drawn again, it still labels the peak
		NavigatorAndARTest.drawnTexts(prf);
		assertTrue(NavigatorAndARTest.drawnTexts(prf).contains("1096 m"));
		long t = SystemClock.uptimeMillis();
		// A down and an up one pixel above the marker, 10 ms apart, act as a tap that opens the
		// marker's page in SinglePageActivity.
		prf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, m.screenPos[0], m.screenPos[1] - 1, 0));
		prf.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, m.screenPos[0], m.screenPos[1] - 1, 0));

		SinglePageActivity single = follow(land, SinglePageActivity.class);
		PointDetailFragment point = awaitLoaded(() -> hosted(single));
		assertEquals(((ReleasePage) m.relatedObj).getTitle(), text(point.getView(), R.id.txtTitle));
		// adding a review asks a guest to log in, also inside the single page host
		click(point.getView().findViewById(R.id.btAddReview));
		// The login fragment must replace the point page inside the single page host, not in the
		// main activity.
		single.getSupportFragmentManager().executePendingTransactions();
		assertTrue(hosted(single) instanceof UserLoginFragment);
	}

	@Test
	public void aTrackShorterThanTenMetresDrawsItsSmallProfile() {
		ProfileViewSmall small = new InstanceProfileViewSmall(RuntimeEnvironment.getApplication());
		// The two points are 0.00005° of latitude apart, about 5.6 m, at elevations of 450 m and
		// 452 m.
		small.setDataFromTrack(Arrays.asList(new MyLatLng(46.0, 11.0, 450), new MyLatLng(46.00005, 11.0, 452)));
		small.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		small.layout(0, 0, 400, small.getMeasuredHeight());
		// A one-element array lets the anonymous Canvas keep a count. The assertion stops the test
		// at the thousandth drawLine, so a grid loop with no end fails instead of hanging.
		int[] lines = {0};
		small.draw(new Canvas(Bitmap.createBitmap(400, small.getMeasuredHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				assertTrue("the grid never ends", ++lines[0] < 1000);
			}
		});
	}

	@Test
	public void galleryPagesThroughTheImagesAndTheCaptionFollows() {
		LfMainActivity main = launch(null);
		View v = openChild(main, "1", "p101").getView();
		ViewPager glr = pager(v.findViewById(R.id.imgGlr));
		// Clicking the first image opens the gallery full screen in LandscapeActivity.
		click(glr.getChildAt(0));
		LandscapeActivity land = follow(main, LandscapeActivity.class);
		GalleryFragmentSkel gallery = (GalleryFragmentSkel) hosted(land);
		View caption = gallery.getView().findViewById(R.id.boxDidascalia);
		// The caption starts on item 0, which shows the route's own title.
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals("Lake Caldonazzo loop", text(caption, R.id.txtText));
		ViewPager lp = pager(gallery.getView().findViewById(R.id.imgGlr));
		assertEquals(5, lp.getAdapter().getCount());
		// The caption follows the page: items 2 and 4 show the titles of the pages those pictures
		// come from.
		lp.setCurrentItem(2);
		assertEquals("Calceranica beach", text(caption, R.id.txtText));
		lp.setCurrentItem(4);
		assertEquals("Bar Al Lago", text(caption, R.id.txtText));
	}

	@Test
	public void routeVideoThumbnailOpensTheVideoFullScreen() {
		LfMainActivity main = launch(null);
		View v = openChild(main, "4", "p401").getView();
		ViewPager glr = pager(v.findViewById(R.id.imgGlr));
		// the video thumbnail comes first, before the route's image and its points' images
		assertEquals(4, glr.getAdapter().getCount());
		View thumb = null;
		// The thumbnail is found by its "video" tag among the pager's created children, not by its
		// position.
		for (int i = 0; i < glr.getChildCount(); i++) if ("video".equals(glr.getChildAt(i).getTag())) thumb = glr.getChildAt(i);
		click(thumb);
		LandscapeActivity land = follow(main, LandscapeActivity.class);
		assertTrue(hosted(land) instanceof VideoFragmentSkel);
		assertTrue(hosted(land).getView() instanceof VideoView);
	}

	@Test
	public void promotionPageShowsBannerTextPriceDatesShopAndContacts() {
		LfMainActivity main = launch(null);
		View v = openChild(main, "1", "p101").getView();
		RecyclerView promos = v.findViewById(R.id.boxContentPromos).findViewById(R.id.lvRowList);
		// RecyclerView rows exist only after layout, so the test waits for the first one.
		await(() -> promos.getChildCount() > 0);
		click(promos.getChildAt(0));
		PromotionDetailFragmentSkel promo = awaitLoaded(() -> current(main));
		View p = promo.getView();
		assertEquals("Free ice cream", text(p, R.id.txtTitle));
		assertEquals("A free ice cream for cyclists.", text(p, R.id.txtText));
		assertEquals("0 €", text(p, R.id.txtPrice));
		assertEquals(View.VISIBLE, p.findViewById(R.id.boxDate).getVisibility());
		assertEquals("Bar Al Lago", text(p, R.id.txtLuogo));
		// The banner height is read before leaving the page and compared after coming back.
		int h = p.findViewById(R.id.flTop).getLayoutParams().height;
		assertEquals("google.navigation:q=46.046,11.24", started(main, p.findViewById(R.id.btNavigate)).getDataString());
		assertEquals("https://www.example.org/promo1", started(main, p.findViewById(R.id.btWeb)).getDataString());

		// The place box opens the shop's own point page.
		click(p.findViewById(R.id.boxLuogo));
		PointDetailFragment shop = awaitLoaded(() -> current(main));
		assertEquals("Bar Al Lago", text(shop.getView(), R.id.txtTitle));
		back(main);
		promo = awaitLoaded(() -> current(main));
		// the banner keeps its height when the page is shown again
		assertEquals(h, promo.getView().findViewById(R.id.flTop).getLayoutParams().height);
	}

	@Test
	public void promotionOfAShopWithOnlyAPhoneKeepsItsContactBox() {
		LfMainActivity main = launch(null);
		Point shop = new Point(new PointLite("s9", "Hut", "", null, null), null, null);
		// Only the first contact value, a phone number, is non-empty, yet the contact box must
		// still show.
		shop.setContacts("0461 123456", "", "");
		// The promotion page is committed directly rather than opened from a release page.
		FragmentHelpers.changeFragment(main.getSupportFragmentManager(), FragmentCreator.forgePromotionDetailFragment(
				new Promotion("pr9", "Call us", "Book by phone.", "", null, "", 0, 0, false, shop)));
		// The supplier gives null until a promotion page is current, so awaitLoaded does not stop
		// on the page shown before it.
		View p = awaitLoaded(() -> current(main) instanceof PromotionDetailFragmentSkel ? current(main) : null).getView();
		assertEquals(View.VISIBLE, p.findViewById(R.id.btPhone).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.boxContatti).getVisibility());
	}

	@Test
	public void standaloneRouteFromALinkHasNoPoiBoxAndTogglesItsFavourite() {
		LfMainActivity main = launch(null);
		RouteDetailFragment route = (RouteDetailFragment) openChild(main, "1", "p101");
		clickRow(route.getView().findViewById(R.id.boxItems), "p102");
		// The point's text holds a clickable span. Clicking the first one opens a route page.
		TextView text = awaitLoaded(() -> current(main)).getView().findViewById(R.id.txtText);
		// FEAT_FAVORITES is a static shared by all tests, so it is saved here and restored in
		// finally.
		boolean fav = AppConfig.FEAT_FAVORITES;
		AppConfig.FEAT_FAVORITES = true;
		try {
			Spanned s = (Spanned) text.getText();
			s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(text);
			// Idling the main looper runs the work posted by the span's click.
			shadowOf(Looper.getMainLooper()).idle();
			RouteDetailFragment standalone = awaitLoaded(() -> current(main));
			// A route opened from a link shows no item box.
			assertEquals(View.GONE, standalone.getView().findViewById(R.id.boxItems).getVisibility());
			// The favourite item toggles: the first click stores r1, and the second removes it,
			// leaving the list empty.
			shadowOf(main).clickMenuItem(R.id.mnRouteFav);
			assertEquals("r1", FavoritesStorage.getFavoritesRoutes(main).get(0).getId());
			shadowOf(main).clickMenuItem(R.id.mnRouteFav);
			assertTrue(FavoritesStorage.getFavoritesRoutes(main).isEmpty());
		} finally {
			AppConfig.FEAT_FAVORITES = fav;
		}
	}
}
