/*
 * Tests how links reach pages: clickable spans in cover and free-page texts, an image that opens
 * the browser, and deep links passed through the splash to the main activity. tapLink fires the
 * n-th span in text order. link waits until a page shows its content, then reads the "link"
 * argument that page was opened with. viaSplash captures the intent the splash starts, and follow
 * launches the main activity with it, waiting for one fragment above the home. The last test also
 * checks that a link is not followed again after a restore or recreate.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.semcaskel.fragments.FreepageDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.events.EventiListFragmentSkel;

/** Job 25: semca:// and http links inside texts, and deep links handed to the splash. */
public class LinksTest extends AppTestBase {

	/** Taps the n-th link of a text view, as a finger on its words does. */
	private static void tapLink(TextView tv, int n) {
		Spanned s = (Spanned) tv.getText();
		ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
		// Sorting by start position makes n count links in reading order, whatever order getSpans
		// returns them in; with spans starting at 10 and 3, index 0 is the one at 3.
		java.util.Arrays.sort(spans, java.util.Comparator.comparingInt(s::getSpanStart));
		// A text with fewer than n + 1 links throws ArrayIndexOutOfBoundsException here.
		spans[n].onClick(tv);
		await(() -> true);
	}

	/** The link a page was opened with, once the page shows its loaded content. */
	private static String link(Fragment f) {
		await(() -> f.getView() != null && f.requireView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return f.getArguments().getString("link");
	}

	/** Hands the link to a splash, as the system does, and returns the intent it starts Main with. */
	private static Intent viaSplash(String deepLink) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LfSplashActivity.class)
				.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse("lfitineraria://" + deepLink));
		Activity s = Robolectric.buildActivity(LfSplashActivity.class, i).setup().get();
		// A one-element array lets the lambda store the intent it finds, because a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
		return next[0];
	}

	private static ActivityController<LfMainActivity> follow(String deepLink) {
		ActivityController<LfMainActivity> mc = Robolectric.buildActivity(LfMainActivity.class, viaSplash(deepLink)).setup();
		// One back-stack entry means the linked page sits above the home screen; the back press in
		// deepLinksOpenTheirScreenAboveTheHome relies on this.
		await(() -> mc.get().getSupportFragmentManager().getBackStackEntryCount() == 1 && current(mc.get()) != null);
		return mc;
	}

	@Test
	public void semcaLinksInCoverTextOpenTheirPages() {
		LfMainActivity main = launch(null);
		ReleaseCoverDetailFragment c = ReleasePagesTest.openCover(main, "1");
		TextView text = c.requireView().findViewById(R.id.txtText);
		// The cover text holds three links in order: a route of release 1, a point of release 1,
		// and a content point.
		tapLink(text, 0);
		assertEquals("semca://release/1/route/p101", link(awaitFragment(main, RouteDetailFragment.class)));
		// Back returns to the cover, so the cover is looked up again before each tap.
		main.onBackPressed();
		tapLink(ReleasePagesTest.shownCover(main).requireView().findViewById(R.id.txtText), 1);
		assertEquals("semca://release/1/point/p102", link(awaitFragment(main, PointDetailFragment.class)));
		main.onBackPressed();
		tapLink(ReleasePagesTest.shownCover(main).requireView().findViewById(R.id.txtText), 2);
		PointDetailFragment p = awaitFragment(main, PointDetailFragment.class);
		assertEquals("semca://content/point/pt6", link(p));
		// After two back presses and a third page, two entries remain, so each page popped by back
		// left the stack.
		assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void creditsLinkOpensCoverAndFreepageLinksOpenPageOrBrowser() {
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnCredits));
		it.drabevan.itineraria.lf.fragments.PageDetailFragment p = awaitFragment(main, it.drabevan.itineraria.lf.fragments.PageDetailFragment.class);
		// Rows beyond the first must be built before the text view can be found inside the list.
		await(() -> ((android.view.ViewGroup) p.requireView().findViewById(R.id.lvList)).getChildCount() > 1);
		tapLink(p.requireView().findViewById(R.id.lvList).findViewById(R.id.txtText), 0);
		ReleaseCoverDetailFragment c = ReleasePagesTest.shownCover(main);
		assertEquals("semca://release/1/cover", link(c));
		// Child 1 of the cover's items opens a free page, whose list is expected to reach three
		// rows.
		click(ReleasePagesTest.list(c, R.id.boxItems).getChildAt(1));
		FreepageDetailFragmentSkel f = awaitFragment(main, FreepageDetailFragmentSkel.class);
		await(() -> ((android.view.ViewGroup) f.requireView().findViewById(R.id.lvList)).getChildCount() == 3);
		click(f.requireView().findViewById(R.id.lvList).findViewById(R.id.imgMain));
		// The image starts an ACTION_VIEW intent for an https address, leaving the app, rather
		// than opening an in-app page.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.org/info", web.getDataString());
		tapLink(f.requireView().findViewById(R.id.lvList).findViewById(R.id.txtText), 0);
		PointDetailFragment s = awaitFragment(main, PointDetailFragment.class);
		assertEquals("semca://content/service/s2", link(s));
		// A service link opens the point detail page with the "service" argument set to true.
		assertEquals(true, s.getArguments().getBoolean("service"));
	}

	@Test
	public void deepLinksOpenTheirScreenAboveTheHome() {
		// Each pair holds the path handed to the splash and the link the opened page must report.
		// A bare release opens its cover, and a release service link is reported as a point link.
		String[][] cases = {{"release/1", "semca://release/1/cover"}, {"release/1/cover", "semca://release/1/cover"},
				{"release/1/route/p101", "semca://release/1/route/p101"}, {"release/1/service/p104", "semca://release/1/point/p104"},
				{"content/route/r1", "semca://content/route/r1"}};
		for (String[] cs : cases) {
			LfMainActivity main = follow(cs[0]).get();
			Fragment f = current(main);
			assertEquals(cs[1], link(f));
			main.onBackPressed();
			await(() -> true);
			// After back the release list must be showing, proving the linked page was stacked
			// above the home.
			BrowseReleasesTest.releaseList(main);
		}
		// the route a content link loads by its id has its thumbnail's address
		assertEquals(SEMCAInterface.getImageURL("img/r1.jpg"), ((RouteLite) SEMCAInterface.getContent("r1")).getThumb());
	}

	@Test
	public void eventsLinkReplacesTheStackAndLinksAreFollowedOnce() {
		// The splash's intent is kept so the same launch intent can be reused for the restore
		// below.
		Intent start = viaSplash("content/point/pt1");
		ActivityController<LfMainActivity> mc = Robolectric.buildActivity(LfMainActivity.class, new Intent(start)).setup();
		await(() -> mc.get().getSupportFragmentManager().getBackStackEntryCount() == 1 && current(mc.get()) != null);
		// restored with its launch intent, as after the process was killed
		Bundle saved = new Bundle();
		mc.saveInstanceState(saved);
		// Restoring with saved state and the same intent must not follow the link a second time,
		// so the back stack stays at one entry instead of two.
		LfMainActivity restored = Robolectric.buildActivity(LfMainActivity.class, start).setup(saved).get();
		await(() -> true);
		assertEquals(1, restored.getSupportFragmentManager().getBackStackEntryCount());
		// An events link delivered by newIntent clears the stack: the events list becomes current
		// with no back-stack entries.
		mc.newIntent(viaSplash("events"));
		await(() -> current(mc.get()) instanceof EventiListFragmentSkel);
		assertEquals(0, mc.get().getSupportFragmentManager().getBackStackEntryCount());
		// An unrecognised link in the deepLinkURI extra is ignored, leaving the events list
		// current.
		mc.newIntent(new Intent().putExtra("deepLinkURI", "lfitineraria://nothing/1"));
		await(() -> true);
		assertEquals(EventiListFragmentSkel.class, current(mc.get()).getClass());
		mc.recreate();
		await(() -> true);
		assertEquals(0, mc.get().getSupportFragmentManager().getBackStackEntryCount());
		// After recreate the intent no longer carries deepLinkURI, so a link already followed is
		// not followed again.
		assertNull(mc.get().getIntent().getStringExtra("deepLinkURI"));
	}
}
