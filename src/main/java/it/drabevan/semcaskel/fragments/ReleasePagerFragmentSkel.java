/*
 * Hosts a filter bar above a child list fragment placed in R.id.innerFragment. On first view, area
 * and activity categories are fetched on a background thread; once both are loaded the list is
 * opened with the selected area and category slugs. A filter button fills a slide-up panel with an
 * "all" row plus one row per category. Picking a row stores the selection, updates that button's
 * icon, reopens the list and closes the panel. The panel's tag records the button that opened it.
 * Subclasses extend it through the extra* hooks, setFilterView and the overridable layout fields.
 */
package it.drabevan.semcaskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.releases.ReleaseCategory;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;

import java.util.List;

public class ReleasePagerFragmentSkel extends Fragment {

    /**
     * Filter loader thread, or null. A loader delivers its result only while it is still asLd, so
     * onPause cancels it by clearing the field.
     */
    private Thread asLd;
    /**
     * Both stay null until loadFilters runs; both non-null means a recreated view reuses them
     * without fetching.
     */
    protected List<ReleaseCategory> category_filters=null,area_filters=null;
    /**
     * Selected filters; null sends a null slug to openList.
     */
    protected ReleaseCategory sel_cat=null, sel_area=null;
    protected int ic_filt_act_default = R.drawable.ic_filt_cat, ic_filt_area_default = R.drawable.ic_filt_area;
    protected int l_filterRow = R.layout.pubb_filter_item;
    protected int L_FRAGMENT = R.layout.release_pager_fragment;
    /**
     * Cleared in onDestroyView, so toggleProgress does nothing without a view.
     */
    protected ProgressBar prgBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(L_FRAGMENT, container, false);
        ((ImageView) v.findViewById(R.id.imgCatFilter)).setImageResource(ic_filt_act_default);
        ((ImageView) v.findViewById(R.id.imgAreaFilter)).setImageResource(ic_filt_area_default);
        //bind filter actions.
        for (int fid: new int[]{R.id.btAreaFilter, R.id.btCatFilter}) {
            v.findViewById(fid).setOnClickListener(filterListener);
        }
        prgBar = v.findViewById(R.id.prgBar);
        ViewHelper.setProgressIndeterminateColor(prgBar, AppTheme.COLOR_ACCENT_R);
        return v;
    }

    @Override
    public void onDestroyView() {
        prgBar = null;
        super.onDestroyView();
    }

    private void toggleProgress(final boolean show) {
        if (prgBar != null) prgBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * A second click on the same button closes the panel: the tag matches, so the panel animates
     * down, both fill branches are skipped and the tag is reset. With the panel opened by the
     * category button, a click on the area button animates it down, refills it with areas,
     * animates it up and retags it.
     */
    protected View.OnClickListener filterListener = v -> {
        final View innerFLayout = getView().findViewById(R.id.scrCats);
        if (innerFLayout.getTag() != null) {
            ViewHelper.simpleAnimate(innerFLayout, R.anim.up_to_bottom, false);
        }
        final LinearLayout v_content = getView().findViewById(R.id.llCats);
        LayoutInflater li = LayoutInflater.from(getActivity());
        // fill the filter layout w. data.
        if (v.getId() == R.id.btCatFilter && !v.equals(innerFLayout.getTag())) {
            setFilterView(innerFLayout, v_content, ReleaseCategory.ReleaseCatType.ATTIVITA);
            v_content.addView(getFilterRow(li, v_content, new ReleaseCategory(null,
                                                 getString(R.string.all),
                                                 ReleaseCategory.ReleaseCatType.ATTIVITA,
                                                 "drawable://"+ic_filt_act_default)));
            // Non-null here: the content holding the buttons is made visible only after both lists
            // have loaded.
            for (ReleaseCategory c: category_filters) {
                v_content.addView(getFilterRow(li, v_content, c));
            }
            ViewHelper.simpleAnimate(innerFLayout, R.anim.bottom_to_up, true);
            innerFLayout.setTag(v);
        } else if (v.getId() == R.id.btAreaFilter && !v.equals(innerFLayout.getTag())) {
            setFilterView(innerFLayout, v_content, ReleaseCategory.ReleaseCatType.AREA);
            //add first empty element.
            v_content.addView(getFilterRow(li, v_content, new ReleaseCategory( null,
                                                 getString(R.string.all),
                                                 ReleaseCategory.ReleaseCatType.AREA,
                                                 "drawable://"+ic_filt_area_default)));
            for (ReleaseCategory c: area_filters) {
                v_content.addView(getFilterRow(li, v_content, c));
            }
            ViewHelper.simpleAnimate(innerFLayout, R.anim.bottom_to_up, true);
            innerFLayout.setTag(v);
        } else if (!extraFilterListener(v, innerFLayout, v_content)) {
            innerFLayout.setTag(null);
        }
    };

    /**
     * Subclass hook for other buttons; returning false resets the panel tag to mark it closed.
     */
    protected boolean extraFilterListener(View v, View innerFLayout, LinearLayout v_content) {
        return false;
    }


    protected void setFilterView(View innerFLayout, ViewGroup v_content, ReleaseCategory.ReleaseCatType type) { //fill pre-layout, prepare filtering.
        // The base only clears old rows; overrides may also prepare the panel for the given type.
        v_content.removeAllViews();
    }
    protected View getFilterRow(LayoutInflater li, ViewGroup p, ReleaseCategory c) { //config row data
        final View row = li.inflate(l_filterRow, p, false);
        // The row carries its category for filterItemListener.
        row.setTag(c);
        ViewHelper.setTextFont(row.findViewById(R.id.txtRight), AppConfig.STD_FONT);
        ((TextView) row.findViewById(R.id.txtRight)).setText(c.label);
        ImageLoader.getInstance().displayImage(c.iconURL, (ImageView) row.findViewById(R.id.imgLeft));
        row.setOnClickListener(filterItemListener);
        return row;
    }

    protected boolean loadFilters() { //obtain filter data from server
        // Blocking; runs on the loader thread. Both requests are made even if the first fails, and
        // true is returned only when both lists arrived.
        area_filters = SEMCAInterface.getReleaseCategories(ReleaseCategory.ReleaseCatType.AREA);
        category_filters = SEMCAInterface.getReleaseCategories(ReleaseCategory.ReleaseCatType.ATTIVITA);
        return area_filters != null && category_filters != null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.pubbs_available));
        // Filters are fetched while either list is missing. Otherwise the stored lists and
        // selections are reused.
        if (category_filters == null || area_filters == null) {
            getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
            // Content stays hidden until filters load, so the buttons cannot be used early.
            toggleProgress(true);
//step 1. asynch load filters.
            asLd = new Thread(() -> {
                // Runs on the loader thread.
                boolean filters_ld = loadFilters();
                // Drops the result if the fragment was detached, the view destroyed, or onPause
                // cancelled the loader (onResume may have started another).
                if (getActivity() == null || getView() == null || asLd != Thread.currentThread())
                    return;
                getActivity().runOnUiThread(() -> {
                                 // Dropped, like a result after onPause (which clears asLd), when the pager was left
                                 // meanwhile; a pager still waiting for its enter animation keeps it.
                                 if (asLd == null || getView() == null) return;
                                 //step 2 -- draw UI
                                 toggleProgress(false);
                                 if (filters_ld) {
                                     getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
                                     // Opens the list with the current selections once filters are
                                     // ready.
                                     open();
                                 } else {
                                     getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
                                     // On failure the content stays hidden and nothing retries
                                     // until the view is recreated.
                                     Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                                 }
                             });
            });
            asLd.start();
        } else {
            // No load is pending when both lists are kept, so progress is hidden.
            asLd = null;
            toggleProgress(false);
            getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
            // The new view starts with default icons; this restores the selected ones.
            initFilter();
            // Filters loaded while the pager was left at once: its list was never opened.
            if (getChildFragmentManager().findFragmentById(R.id.innerFragment) == null) open();
        }
    }

    // filtering item publisher.
    protected View.OnClickListener filterItemListener = v -> { //click listener -- check filter type
        // Rows are tagged with their category in getFilterRow.
        final ReleaseCategory rf = (ReleaseCategory) v.getTag();
        if (rf.tipo == ReleaseCategory.ReleaseCatType.AREA) {
            ImageLoader.getInstance().displayImage(rf.iconURL, (ImageView) getView().findViewById(R.id.btAreaFilter).findViewById(R.id.imgAreaFilter));
            sel_area = rf;
            open();
            // Clicking the same button again while the panel's tag holds it closes the panel (see
            // filterListener).
            filterListener.onClick(getView().findViewById(R.id.btAreaFilter));
        } else if (rf.tipo == ReleaseCategory.ReleaseCatType.ATTIVITA) {
            ImageLoader.getInstance().displayImage(rf.iconURL, (ImageView) getView().findViewById(R.id.btCatFilter).findViewById(R.id.imgCatFilter));
            sel_cat = rf;
            open();
            filterListener.onClick(getView().findViewById(R.id.btCatFilter));
        } else extraFilterItemListener(v, rf);
    };

    protected void extraFilterItemListener(View v, ReleaseCategory rf) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A filter load that onPause cut short, with its progress still shown, starts again on
        // this view.
        if (asLd == null && prgBar.getVisibility() == View.VISIBLE) onViewCreated(requireView(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asLd != null) {
            asLd.interrupt();
            // The loader's check against asLd then fails, dropping its result; onResume restarts
            // the load if the progress bar is still showing.
            asLd = null;
        }
    }

    /**
     * Only selections made earlier are shown; null ones keep the default icons.
     */
    protected void initFilter() {
        //selected and 1st bind
        if (sel_cat != null) ImageLoader.getInstance().displayImage(sel_cat.iconURL, (ImageView) getView().findViewById(R.id.btCatFilter).findViewById(R.id.imgCatFilter));
        if (sel_area != null)  ImageLoader.getInstance().displayImage(sel_area.iconURL, (ImageView) getView().findViewById(R.id.btAreaFilter).findViewById(R.id.imgAreaFilter));
    }


    protected void open() {
        // The season is always null from here.
        openList(sel_area == null? null:sel_area.slug, sel_cat==null? null:sel_cat.slug, null );
    }

    protected void openList(String sel_area, String sel_cat, String sel_season) {
        // Each call puts a new list fragment in R.id.innerFragment, so a filter change reloads the
        // list from its first page.
        FragmentHelpers.changeFragment(getChildFragmentManager(), R.id.innerFragment, FragmentCreator.forgeReleaseListFragment(sel_area, sel_cat, sel_season), false);
    }

}
