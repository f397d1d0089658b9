/*
 * Tests of the release cover, a free page inside it and the drawer's credits page, each started
 * from a fresh launch. Each test waits for a screen's content to show, checks what was loaded, and
 * then pauses and resumes the fragment to check the lists are not filled twice. The static helpers
 * open a cover from the home list and pause and resume a fragment; other tests reuse them.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;

import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.PageDetailFragment;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.semcaskel.fragments.FreepageDetailFragmentSkel;

/** Jobs 3, 6 and 7: the release cover, a free page in it, and the credits page. */
public class ReleasePagesTest extends AppTestBase {

	/** Taps the release in the home list and waits for its cover to show. */
	static ReleaseCoverDetailFragment openCover(LfMainActivity main, String id) {
		// Finds the release row in the home list and taps it.
		BrowseReleasesTest.tapRelease(BrowseReleasesTest.releaseList(main), id);
		return shownCover(main);
	}

	/** Waits for the current cover to show its loaded content. */
	static ReleaseCoverDetailFragment shownCover(LfMainActivity main) {
		ReleaseCoverDetailFragment c = awaitFragment(main, ReleaseCoverDetailFragment.class);
		await(() -> c.getView() != null && c.requireView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return c;
	}

	static ViewGroup list(Fragment f, int box) {
		// Each box holds its rows in a child with id llItemList.
		return f.requireView().findViewById(box).findViewById(R.id.llItemList);
	}

	/** Pauses and resumes the fragment, as leaving the app for a moment does. */
	static void pauseAndResume(LfMainActivity main, Fragment f) {
		leaveAndReturn(main.getSupportFragmentManager(), f);
		// After resuming, the fragment's loads must finish, shown by its progress bar being gone.
		await(() -> f.requireView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
	}

	/** Pauses and resumes the resumed fragment of that manager, without waiting on its loads. */
	static void leaveAndReturn(FragmentManager fm, Fragment f) {
		// Waits for the fragment to be resumed, then caps it at STARTED, which pauses it, and then
		// lets it resume; commitNow applies each step at once.
		await(f::isResumed);
		for (Lifecycle.State s : new Lifecycle.State[]{Lifecycle.State.STARTED, Lifecycle.State.RESUMED})
			fm.beginTransaction().setMaxLifecycle(f, s).commitNow();
	}

	@Test
	public void coverShowsImageTextNumberedChildrenAndReviews() {
		LfMainActivity main = launch(null);
		// Release 1's cover, which has two children and two reviews.
		ReleaseCoverDetailFragment c = openCover(main, "1");
		View v = c.requireView();
		assertEquals("Lake Caldonazzo loop", ((TextView) v.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.txtText)).getText().toString().startsWith("A loop between water and orchards."));
		await(() -> ((android.widget.ImageView) v.findViewById(R.id.imgMain)).getDrawable() != null);
		assertEquals(View.GONE, v.findViewById(R.id.btStartIAP).getVisibility());
		ViewGroup children = list(c, R.id.boxItems);
		assertEquals(2, children.getChildCount());
		// Child rows are numbered from 1, so the second row shows "2".
		assertEquals("2", ((TextView) children.getChildAt(1).findViewById(R.id.txtIdx)).getText().toString());
		assertEquals(2, list(c, R.id.boxReviews).getChildCount());
		// After the pause and resume, the counts are unchanged, so no rows were added twice.
		pauseAndResume(main, c);
		assertEquals(2, list(c, R.id.boxItems).getChildCount());
		assertEquals(2, list(c, R.id.boxReviews).getChildCount());
		click(list(c, R.id.boxItems).getChildAt(0));
		RouteDetailFragment r = awaitFragment(main, RouteDetailFragment.class);
		// The first child opens a route page that receives page p101 as its argument.
		assertEquals("p101", ((ReleasePage) r.getArguments().getSerializable("page")).getIdPage());
	}

	@Test
	public void premiumReleaseShowsBuyButtonInsteadOfChildren() {
		LfMainActivity main = launch(null);
		View v = openCover(main, "5").requireView();
		// Release 5 is premium: its buy button and price show, and the content box stays hidden.
		assertEquals(View.VISIBLE, v.findViewById(R.id.btStartIAP).getVisibility());
		assertEquals("2,99 €", ((TextView) v.findViewById(R.id.txtPrice)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.boxReleaseContent).getVisibility());
	}

	@Test
	public void freepageShowsItsItemsOnceAndOpensItsChild() {
		LfMainActivity main = launch(null);
		ReleaseCoverDetailFragment c = openCover(main, "1");
		// The cover's second child is a free page.
		click(list(c, R.id.boxItems).getChildAt(1));
		FreepageDetailFragmentSkel f = awaitFragment(main, FreepageDetailFragmentSkel.class);
		await(() -> f.requireView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		ViewGroup items = f.requireView().findViewById(R.id.lvList);
		// The free page lists three items and has one child row.
		assertEquals(3, items.getChildCount());
		assertEquals("Before you go", ((TextView) items.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(1, list(f, R.id.boxItems).getChildCount());
		// The counts are unchanged after the pause and resume.
		pauseAndResume(main, f);
		assertEquals(3, items.getChildCount());
		assertEquals(1, list(f, R.id.boxItems).getChildCount());
		click(list(f, R.id.boxItems).getChildAt(0));
		awaitFragment(main, PointDetailFragment.class);
	}

	@Test
	public void drawerCreditsShowsTheCreditsPage() {
		LfMainActivity main = launch(null);
		PageDetailFragment p;
		// holds the cache, so the page is still loading while the user leaves the app for a moment
		synchronized (SQLiteDBHelper.class) {
			click(main.findViewById(R.id.mnCredits));
			p = awaitFragment(main, PageDetailFragment.class);
			// leaveAndReturn is used here instead of pauseAndResume, which would wait for the
			// progress bar to go while the lock still blocks the load.
			leaveAndReturn(main.getSupportFragmentManager(), p);
		}
		// Once the lock is released, the page finishes loading and shows four rows.
		await(() -> p.requireView().findViewById(R.id.scrContent).getVisibility() == View.VISIBLE);
		assertEquals(4, ((ViewGroup) p.requireView().findViewById(R.id.lvList)).getChildCount());
		// The drawer marks its credits entry as selected.
		assertTrue(main.findViewById(R.id.mnCredits).isSelected());
	}
}
