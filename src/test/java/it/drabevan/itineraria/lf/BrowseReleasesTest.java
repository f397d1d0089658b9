/*
 * Exercises release browsing against ContentServer: a ReleasePagerFragment holding a
 * ReleaseListFragment child in innerFragment, its filter panel, and a HeadReleaseListFragmentSkel
 * opened directly. Static helpers find the current child list, read release ids from its adapter,
 * simulate a fling to the end so the list loads its next page, and tap a row through its overlay
 * view, whose tag holds the ReleaseLite. Holding ContentServer's monitor delays its replies, so
 * one test can leave and return to screens while their loads are pending.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.model.releases.ReleaseCategory;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseListFragment;
import it.drabevan.itineraria.lf.fragments.ReleasePagerFragment;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.fragments.HeadReleaseListFragmentSkel;
import semcastub.ContentServer;

/** Job 2: the release pager, its endless list and its area/activity filters; the header list a caller opens. */
public class BrowseReleasesTest extends AppTestBase {

	/** Waits for the pager's current child list to show, and returns its list view. */
	static ListView releaseList(LfMainActivity main) {
		ReleasePagerFragment p = awaitFragment(main, ReleasePagerFragment.class);
		ListView[] lv = new ListView[1];
		await(() -> {
			Fragment f = p.getChildFragmentManager().findFragmentById(R.id.innerFragment);
			// A child that is not a ReleaseListFragment, or that has no view yet, keeps the wait
			// going.
			if (!(f instanceof ReleaseListFragment) || f.getView() == null) return false;
			lv[0] = f.getView().findViewById(R.id.lvList);
			return lv[0].getAdapter() != null && lv[0].getVisibility() == View.VISIBLE;
		});
		return lv[0];
	}

	static List<String> ids(ListView lv) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Null adapter items are skipped, so the returned list can be shorter than the
			// adapter's count.
			if (o != null) res.add(((ReleaseLite) o).getIdRelease());
		}
		return res;
	}

	/** Scrolls the list to its end and lets it settle, as a fling by the user does. */
	static void scrollToEnd(ListView lv) {
		// setSelection only requests the jump; the wait below lets layout catch up until the last
		// row is on screen.
		lv.setSelection(lv.getCount() - 1);
		await(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// Reports a touch scroll, then idle, through AbsListView's private
		// reportScrollStateChange, so the list's scroll listener receives the state changes a real
		// fling would send.
		for (int st : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_IDLE})
			ReflectionHelpers.callInstanceMethod(AbsListView.class, lv, "reportScrollStateChange", ClassParameter.from(int.class, st));
	}

	/** Taps the row of the given release in the list (scrolling to it). */
	static void tapRelease(ListView lv, String id) {
		// Scrolls by adapter position, then waits until a child currently on screen has an overlay
		// tagged with that release, and clicks that overlay.
		lv.setSelection(ids(lv).indexOf(id));
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				View o = lv.getChildAt(i).findViewById(R.id.vOverlay);
				if (o != null && o.getTag() instanceof ReleaseLite && id.equals(((ReleaseLite) o.getTag()).getIdRelease()))
					return (row[0] = o) != null;
			}
			return false;
		});
		click(row[0]);
	}

	/** Opens the filter panel with the given button and taps the row of the category with that slug (null: all). */
	private static void pickFilter(ReleasePagerFragment p, int button, String slug) {
		click(p.requireView().findViewById(button));
		ViewGroup rows = p.requireView().findViewById(R.id.llCats);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (java.util.Objects.equals(slug, ((ReleaseCategory) rows.getChildAt(i).getTag()).slug)) {
				click(rows.getChildAt(i));
				return;
			}
		throw new AssertionError("no filter row " + slug);
	}

	@Test
	public void drawerOpensReleaseListThatPagesOnScrolling() {
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnPubblicazioni));
		ListView lv = releaseList(main);
		// The first page holds 10 releases; scrolling to the end loads two more, 11 and 12, and a
		// further scroll adds nothing.
		assertEquals(10, lv.getCount());
		scrollToEnd(lv);
		await(() -> lv.getCount() == 12);
		assertEquals(Arrays.asList("11", "12"), ids(lv).subList(10, 12));
		scrollToEnd(lv);
		// Idles the looper once so that any page request the further scroll might trigger can land
		// before the count is checked.
		await(() -> true);
		assertEquals(12, lv.getCount());
	}

	@Test
	public void areaAndActivityFiltersNarrowTheList() {
		LfMainActivity main = launch(null);
		ReleasePagerFragment p = awaitFragment(main, ReleasePagerFragment.class);
		releaseList(main);
		pickFilter(p, R.id.btAreaFilter, "trento");
		pickFilter(p, R.id.btCatFilter, "trekking");
		ListView lv = releaseList(main);
		// Area trento and activity trekking together leave releases 2, 7 and 9, and picking a row
		// closes the filter panel.
		assertEquals(Arrays.asList("2", "7", "9"), ids(lv));
		assertEquals(View.GONE, p.requireView().findViewById(R.id.scrCats).getVisibility());
		// Resetting the area to all, with trekking still chosen, must give more than three
		// releases, including the same three.
		pickFilter(p, R.id.btAreaFilter, null);
		ListView all = releaseList(main);
		assertTrue(ids(all).containsAll(Arrays.asList("2", "7", "9")) && all.getCount() > 3);
	}

	@Test
	public void pagerAndListLeftWhileLoadingShowOnReturn() {
		LfMainActivity main = launch(null);
		Fragment home = awaitFragment(main, ReleasePagerFragment.class);
		releaseList(main);
		// holds the server's answers, so the new pager's filters are still loading while the user leaves the app for a moment
		ContentServer server = ContentServer.start(Integer.getInteger("semca.port", 8089));
		synchronized (server) {
			click(main.findViewById(R.id.mnPubblicazioni));
			// The new pager is told apart from the home one by identity, since both are
			// ReleasePagerFragment.
			await(() -> current(main) != home && current(main) instanceof ReleasePagerFragment);
			ReleasePagesTest.leaveAndReturn(main.getSupportFragmentManager(), current(main));
		}
		ReleasePagerFragment p = awaitFragment(main, ReleasePagerFragment.class);
		releaseList(main);
		// and so the list a filter opens is still loading its first page
		synchronized (server) {
			pickFilter(p, R.id.btAreaFilter, "trento");
			ReleasePagesTest.leaveAndReturn(p.getChildFragmentManager(), p.getChildFragmentManager().findFragmentById(R.id.innerFragment));
		}
		assertTrue(ids(releaseList(main)).containsAll(Arrays.asList("2", "7", "9")));
	}

	@Test
	public void headReleaseListOpenedByACallerPagesAndOpensACover() {
		LfMainActivity main = launch(null);
		releaseList(main);
		FragmentHelpers.changeFragment(main.getSupportFragmentManager(),
				FragmentCreator.forgeReleaseListFragment(new HeadReleaseListFragmentSkel(), "Tutte", null, null, null));
		HeadReleaseListFragmentSkel f = awaitFragment(main, HeadReleaseListFragmentSkel.class);
		assertEquals("Tutte", main.getSupportActionBar().getTitle().toString());
		ListView lv = f.requireView().findViewById(R.id.lvList);
		// This list starts at 11 rows and reaches 13 after scrolling, unlike the pager's 10 and
		// 12.
		await(() -> lv.getAdapter() != null && lv.getCount() == 11);
		scrollToEnd(lv);
		await(() -> lv.getCount() == 13);
		tapRelease(lv, "1");
		awaitFragment(main, ReleaseCoverDetailFragment.class);
	}
}
