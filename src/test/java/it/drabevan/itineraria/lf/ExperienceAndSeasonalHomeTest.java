/*
 * Opens the Experience home and the seasonal release-route home through App.navigation and reads
 * each home row's section title and item count. It then follows a row into a routes map, and a
 * marker into a RouteDetailFragment. Map work uses static helpers from RouteAndServicesMapTest to
 * move the camera, wait for rendered symbols, list their titles and open a marker. The release a
 * route page belongs to is read from the page argument's ReleasePage.
 */
package it.drabevan.itineraria.lf;

import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.awaitTimed;
import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.camera;
import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.mapIn;
import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.openMarker;
import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.symbol;
import static it.drabevan.itineraria.lf.RouteAndServicesMapTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.fragments.experience.CategorySelectorFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.ExperienceFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.MapRoutesFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.ReleaseRouteHomeFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.MapRoutesFilterableFragmentSkel;

/** Jobs 23 and 24: the Experience home and the seasonal home, opened as a caller opens NavigationHelper's getters. */
public class ExperienceAndSeasonalHomeTest extends AppTestBase {

	/** The rows of a home list, built as the list builds them; waits until each row's own list has loaded. */
	static View[] rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		View[] res = new View[a.getCount()];
		// Each row is inflated straight from the adapter with no recycled view, so the rows exist
		// outside the list's own layout.
		for (int i = 0; i < res.length; i++) res[i] = a.getView(i, null, lv);
		// Row 0 is not waited on; the tests use only its btRow button, and labels also starts from
		// row 1.
		for (int i = 1; i < res.length; i++) {
			View r = res[i];
			// A row's section has finished loading when its progress bar is GONE.
			await(() -> r.findViewById(R.id.prgSectionBar).getVisibility() == View.GONE);
		}
		return res;
	}

	/** Each row's section title and number of items, after the first row. */
	static String labels(View[] rows) {
		StringBuilder labels = new StringBuilder();
		// Title and count are joined with no separator and each pair ends in a space, e.g.
		// "Cycling4 " for a Cycling row with four items.
		for (int i = 1; i < rows.length; i++) labels.append(((TextView) rows[i].findViewById(R.id.txtSectionTitle)).getText()).append(count(rows[i])).append(' ');
		return labels.toString();
	}

	static int count(View row) {
		RecyclerView.Adapter<?> a = ((RecyclerView) row.findViewById(R.id.lvRowList)).getAdapter();
		// A row whose RecyclerView has no adapter yet counts as empty.
		return a == null ? 0 : a.getItemCount();
	}

	static ListView awaitList(Fragment f) {
		await(() -> f.getView().findViewById(R.id.lvList).getVisibility() == View.VISIBLE && ((ListView) f.getView().findViewById(R.id.lvList)).getAdapter() != null);
		return f.getView().findViewById(R.id.lvList);
	}

	@Test
	public void experienceHomeRowsAndRoutesMapByCategory() {
		LfMainActivity main = launch(null);
		FragmentHelpers.changeFragment(main.getSupportFragmentManager(), App.navigation.getExperienceFrag());
		ExperienceFragmentSkel exp = awaitFragment(main, ExperienceFragmentSkel.class);
		View[] rows = rows(awaitList(exp));
		String labels = labels(rows);
		// Only a prefix is compared, so the rows after Food may vary.
		assertTrue(labels, labels.startsWith("Cycling4 Hiking5 MTB1 Snowshoes1 Food1 "));
		assertEquals(3, count(rows[rows.length - 1])); // the promotions row, last
		click(rows[0].findViewById(R.id.btRow));
		CategorySelectorFragmentSkel sel = awaitFragment(main, CategorySelectorFragmentSkel.class);
		ListView cats = awaitList(sel);
		for (int i = 0; i < cats.getAdapter().getCount(); i++) {
			View v = cats.getAdapter().getView(i, null, cats);
			if (((TextView) v.findViewById(R.id.txtTitle)).getText().toString().equals("Cycle touring")) click(v);
		}
		MapRoutesFragmentSkel routes = awaitFragment(main, MapRoutesFragmentSkel.class);
		MapView mv = mapIn(routes.getView());
		await(() -> mv.getMapboxMap().getStyle() != null);
		// The camera position decides which symbols get rendered, so titles(mv) lists only the
		// routes within this view.
		camera(mv, 11.24, 46.04, 11);
		awaitTimed(() -> symbol(mv, "Lake Caldonazzo loop") != null);
		assertEquals(Arrays.asList("Lake Caldonazzo loop", "Valsugana cycle path"), titles(mv));
		openMarker(mv, "Lake Caldonazzo loop"); // in releases 1, 8 and 12: the user picks one
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The loop appears in three releases, so a picker dialog lists them, and its first entry
		// leads to release 1.
		assertEquals(3, picker.getListView().getAdapter().getCount());
		picker.getListView().performItemClick(null, 0, 0);
		RouteDetailFragment page = awaitFragment(main, RouteDetailFragment.class);
		assertEquals("1", ((ReleasePage) page.getArguments().getSerializable("page")).getIdRelease());
	}

	@Test
	public void seasonalHomeAndFilterableRoutesMap() {
		LfMainActivity main = launch(null);
		FragmentHelpers.changeFragment(main.getSupportFragmentManager(), App.navigation.getReleaseRouteHomeFrag());
		ReleaseRouteHomeFragmentSkel home = awaitFragment(main, ReleaseRouteHomeFragmentSkel.class);
		View[] rows = rows(awaitList(home));
		String labels = labels(rows);
		// each release's routes (points left out), then the promotions
		assertTrue(labels, labels.startsWith("Lake Caldonazzo loop1 Marzola trails1 Valsugana cycle path1 Mount Calisio by MTB1 Snowshoeing to Panarotta1 Castles of Valsugana0 Lamar lakes1 Trento by bike2 "));
		assertEquals(3, count(rows[rows.length - 1]));
		click(rows[0].findViewById(R.id.btRow));
		MapRoutesFilterableFragmentSkel map = awaitFragment(main, MapRoutesFilterableFragmentSkel.class);
		ViewGroup filters = map.getView().findViewById(R.id.llFilterList);
		// Filter rows appear only once the map's categories load, so the loop waits for at least
		// one.
		await(() -> filters.getChildCount() > 0);
		for (int i = 0; i < filters.getChildCount(); i++)
			if (((TextView) filters.getChildAt(i).findViewById(R.id.txtLabel)).getText().toString().equals("Hiking")) click(filters.getChildAt(i));
		MapView mv = mapIn(map.getView());
		camera(mv, 11.2, 46.05, 10);
		awaitTimed(() -> symbol(mv, "Marzola trail") != null);
		assertEquals(Arrays.asList("Marzola trail"), titles(mv));
		openMarker(mv, "Marzola trail"); // only in release 2
		RouteDetailFragment page = awaitFragment(main, RouteDetailFragment.class);
		assertEquals("2", ((ReleasePage) page.getArguments().getSerializable("page")).getIdRelease());
		// Going back must return to the same filterable map, with its search action in the
		// toolbar.
		main.onBackPressed();
		// a search key shows what it finds, wherever it is, and hides the category filters
		MapRoutesFilterableFragmentSkel back = awaitFragment(main, MapRoutesFilterableFragmentSkel.class);
		SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnSearch).getActionView();
		// Passing true submits the query at once, firing the query listener as a keyboard search
		// would.
		search.setQuery("Lamar", true);
		MapView found = mapIn(back.getView());
		awaitTimed(() -> symbol(found, "Lamar lakes") != null);
		assertEquals(Arrays.asList("Lamar lakes"), titles(found));
		assertEquals(View.GONE, back.getView().findViewById(R.id.llFilterList).getVisibility());
	}
}
