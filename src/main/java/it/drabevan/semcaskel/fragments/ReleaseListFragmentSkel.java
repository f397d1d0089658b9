/*
 * Shows release summaries in a ListView, fetched on a background thread in a way chosen by the
 * "md" argument mode ("lasts", "near_me", "filter…" or "offline") and drawn on the UI thread.
 * loadData fetches page 0 into contents. setupList then shows either the empty panel or the list,
 * and in endless mode attaches a scroll listener that fetches later pages and appends them to the
 * adapter. The asLd field holds the running loader; a loader posts its result only while it is
 * still asLd, and onPause interrupts and clears it. contents and adp outlive the view, so a
 * recreated view reuses them, and offline mode reloads whenever local offline data changes.
 */
package it.drabevan.semcaskel.fragments;

import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.EndlessScrollListener;
import it.drabevan.semcaskel.components.views.PubbListAdapter;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.LocalStorage;

import java.util.ArrayList;
import java.util.List;

public abstract class ReleaseListFragmentSkel extends Fragment {
    /**
     * Loader thread currently running, or null. Each loader compares it with itself before
     * posting, so replacing or clearing it cancels delivery of that loader's result.
     */
    private Thread asLd;
    /**
     * Pixel height of each item's background image, set in onCreate.
     */
    protected int boxH;
    /**
     * Releases of the current list. It stays null until a fetch returns a list, and that null is
     * what makes onViewCreated and onResume start a load.
     */
    protected List<ReleaseLite> contents = null;
    protected PubbListAdapter adp;
    /**
     * Last page appended by the endless listener. It seeds a new listener when the view is
     * rebuilt, so paging continues instead of restarting.
     */
    protected int currentPage = 0;
    /**
     * Set by getReleaseLites during the first fetch: true in filter modes, false offline,
     * unchanged in other modes. setupList reads it afterwards to decide whether to attach the
     * endless listener.
     */
    protected boolean endless = false;
    /**
     * Position sent with list requests in filter and near_me modes. In filter mode it is filled
     * once from the last known location and then kept.
     */
    protected MyLatLng userLoc = null;
    /**
     * When true, no location is read or sent with requests.
     */
    protected boolean FIXED_SORT = false;

    protected String getMode() {
        // Requires arguments to be set; a missing "md" yields an empty mode, which matches no
        // branch in getReleaseLites.
        return getArguments().getString("md", "");
    }

    protected boolean isOfflineMode() {
        return isOfflineMode(getMode());
    }

    protected boolean isOfflineMode(String m) {
        // Case-insensitive, so "Offline" counts too.
        return m.equalsIgnoreCase("offline");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boxH = HardwareHelper.getDisplayWidth(getActivity());
        // For example, a 1080 px wide display with an image ratio of 1.5 gives a box height of
        // 720; the int cast drops any fraction.
        this.boxH = (int) (boxH / AppConfig.IMG_RATIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.paralllist_frag, container, false);
        //lblEmpty
        ViewHelper.setTextFont(v.findViewById(R.id.lblEmpty), AppConfig.STD_FONT);
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return v;
    }

    /**
     * Chooses the empty-state text by mode; a mode matching no branch keeps the layout's own text.
     * Needs a live view.
     */
    protected void setupEmpty() {
        final String m = getMode();
        if (m.equalsIgnoreCase("lasts")) //info messages
            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.pubb_list_empty);
        else if (m.equalsIgnoreCase("near_me"))
            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.pubb_list_near_empty);
        else if (m.startsWith("filter"))
            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.pubb_list_empty);
        else if (isOfflineMode(m))
            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.pubb_list_offline_empty);
    }

    private void toggleProgress(final boolean show) {
        // The null checks let this run from onPause or onResume when the view or bar is missing.
        if (getView() != null) {
            final View prg = getView().findViewById(R.id.prgBar);
            if (prg != null) prg.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isOfflineMode()) ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.pubbs_offline));
        // load content
        if (contents == null || isOfflineMode()) {
            loadData();
        } else {
            // Clearing asLd makes any loader left from the previous view fail its check and drop
            // its result, and keeps onResume from showing progress.
            asLd = null;
            toggleProgress(false);
            setupList();
        }
    }

    /**
     * Needs a live view. The list and empty panel are hidden while page 0 loads. A non-null result
     * replaces contents; a null one shows a toast, the location message only in near_me mode with
     * no userLoc, otherwise the communication error.
     */
    protected void loadData() {
        toggleProgress(true);
        getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.flEmpty).setVisibility(View.GONE);
        asLd = new Thread(() -> {
            final List<ReleaseLite> cs = getReleaseLites(0);
            // Runs after the blocking fetch. The result is dropped if the fragment is detached,
            // the view is gone, or onPause cleared the loader (onResume may have started another).
            if (getActivity() == null || getView() == null || asLd != Thread.currentThread())
                return;
            getActivity().runOnUiThread(() -> {
                         // The view may be gone since the check above.
                         if (getView() == null) return;
                         //step 2 -- draw UI
                         toggleProgress(false);
                         if (cs != null) {
                             contents = cs;
                             // The adapter wraps the list it was built over, so a new list needs a new one.
                             adp = null;
                             setupList();
                         } else if (getMode().equalsIgnoreCase("near_me") && userLoc == null) {
                             Toast.makeText(getActivity(), R.string.generic_location_not_available, Toast.LENGTH_LONG).show();
                         } else {
                             Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                         }
                     });
            // The loader clears itself once its result is posted, so onResume sees no load in
            // progress.
            asLd = null;
        });
        asLd.start();
    }

    //creates list view if required.
    private void setupList() {
        // Needs a view and a non-null contents.
        final ListView lv = requireView().findViewById(R.id.lvList);
        if (contents.isEmpty()) {
            lv.setVisibility(View.GONE);
            setupEmpty();
            requireView().findViewById(R.id.flEmpty).setVisibility(View.VISIBLE);
        }
        else {
            requireView().findViewById(R.id.flEmpty).setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            // The listener gets 3 and the current page; each page it asks for is fetched through
            // getReleaseLites with that page number.
            if (endless) {
                lv.setOnScrollListener(new EndlessScrollListener(3, currentPage) {
                    @Override
                    public void onLoadMore(final int page, int totalItemsCount, final FinishedLoadingCallback cb) {
                        toggleProgress(true);
                        asLd = new Thread(() -> {
                            final List<ReleaseLite> cs = getReleaseLites(page);
                            if (getActivity() != null && getView() != null && asLd == Thread.currentThread()) {
                                getActivity().runOnUiThread(() -> {
                                            //step 2 -- draw UI
                                            toggleProgress(false);
                                            if (cs != null) {
                                                ReleaseListFragmentSkel.this.currentPage = page;
                                                if (cs.isEmpty()) {
                                                    cb.notifyEndElements(); //signal empty case.
                                                }
                                                else {
                                                    adp.addAll(cs);
                                                    cb.notifyFinishedLoading();              //signal activity loaded items.
                                                }
                                            }
                                        });
                            }
                            // Clearing asLd after posting lets onResume know nothing is loading.
                            asLd = null;
                        });
                        asLd.start();
                    }
                });
            }
            // The adapter is built once per contents list, and reused when the view is recreated.
            if (adp == null) adp = setupListAdapter();
            lv.setAdapter(adp);
        }
    }


    /**
     * Blocking fetch run on loader threads, chosen by mode. A null from the data source passes
     * through as null, which loadData treats as an error. A mode matching no branch also yields
     * null, unless the logged-in filter below turns it into an empty list.
     */
    private List<ReleaseLite> getReleaseLites(final int page) {
        List<ReleaseLite> releases = null;
        final String m = getMode();
        if (m.equalsIgnoreCase("lasts")) {
            releases = SEMCAInterface.getReleaseList(null, null, null, null, page);
        }
        else if (m.startsWith("filter")) {
            // Filter lists are paged, so setupList will attach the endless listener.
            endless = true;
            // The device location is read only for the first page and only when sorting is not
            // fixed; later pages reuse the stored userLoc.
            if (page == 0 && !isOfflineMode(m) && !FIXED_SORT) {
                try {
                    final Location location = LocationEngineHelpers.getLastLocation(getActivity());
                    if (userLoc == null & location != null) userLoc = new MyLatLng(location);
                } catch (SecurityException se) {}
            }
            // Filter arguments missing from the bundle are sent as null.
            releases = SEMCAInterface.getReleaseList( // pass page info
                                                      getArguments().getString("filter_area", null),
                                                      getArguments().getString("filter_act", null),
                                                      getArguments().getString("filter_season", null),
                                                      FIXED_SORT ? null : userLoc,
                                                      page);
        }
        else if (m.startsWith("near_me")) {
            // near_me sends whatever userLoc holds; it is not read from the device here.
            releases = SEMCAInterface.getReleaseList(null, null, null, FIXED_SORT ? null : userLoc, page);
        }
        else if (isOfflineMode(m)) {
            endless = false;
            // Offline releases come from local storage in one piece, with no paging.
            releases = LocalStorage.getOfflineReleases();
        }
        // logged-in users only see non-standard releases
        if (AppConfig.FEAT_USER_NO_PUBLIC_RELEASES && SEMCAUser.isLoggedIn()) {
            // Applies in every mode. A null result becomes an empty list, so the empty panel shows
            // instead of an error toast. For example, three releases of which one is "standard"
            // (matched case-insensitively) leave two.
            final List<ReleaseLite> orig = releases;
            releases = new ArrayList<>();
            if (orig != null) {
                for (ReleaseLite r : orig) if (!r.getPrivacyType().equalsIgnoreCase("standard")) releases.add(r);
            }
        }
        return releases;
    }

    protected PubbListAdapter setupListAdapter() {
        // The adapter is built over contents, which the load path replaces with a new list and a
        // new adapter rather than reusing.
        return new PubbListAdapter(getActivity(), contents, getListItemLayout()) {
            @Override public void initView(View v, int position) {
                // The view's tag records the position it was last set up for, so initItemView runs
                // only when a view is first used or recycled to another position.
                if (v.getTag() == null || !v.getTag().equals(position)) {
                    initItemView(v);
                    v.setTag(position);
                }
            }
            @Override public void setView(View v, ReleaseLite r) {
                ViewHelper.setViewHeight(v.findViewById(R.id.imgBg), boxH);
                ((TextView) v.findViewById(R.id.txtTitle)).setText(r.getTitle()); //title
                // Offline items hide the itinerary count box.
                if (isOfflineMode()) {
                    v.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
                }
                else ((TextView) v.findViewById(R.id.txtItiNum)).setText(String.valueOf(r.getItinerariCount())); // it stats
                v.findViewById(R.id.imgCatIcon).setVisibility(View.GONE);
                //bg image.
                if (isOfflineMode()) {
                    final byte[] bbg = SEMCACache.getFromCacheRaw(getActivity(), r.getCoverImage());
                    if (bbg != null) {
                        ((ImageView) v.findViewById(R.id.imgBg)).setImageBitmap(
                                BitmapFactory.decodeByteArray(bbg,0,bbg.length));
                    }
                    else ((ImageView) v.findViewById(R.id.imgBg)).setImageResource(R.drawable.cover_default);
                } else {
                    ImageLoader.getInstance().displayImage(r.getCoverImage(R.drawable.cover_default),
                                                           (ImageView) v.findViewById(R.id.imgBg));
                }
                // The overlay carries its release so itemListener can read it on click.
                v.findViewById(R.id.vOverlay).setTag(r);
            }
        };
    }
    protected int[] getListItemLayout() {
        // Subclasses may override the item layouts; the base uses one.
        return new int[] {R.layout.pubb_list_item };
    }
    protected void initItemView(View fv) {
        // Wires the overlay click and fonts; called from initView for each newly set-up item view.
        fv.findViewById(R.id.vOverlay).setOnClickListener(itemListener);
        // font fix
        ViewHelper.setTextFont(fv.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ViewHelper.setTextFont(fv.findViewById(R.id.txtItiNum), AppConfig.STD_FONT);
    }

    protected View.OnClickListener itemListener = v -> {
        // The release is the one setView stored on the overlay. Navigation is also told whether
        // that release is stored offline.
        final ReleaseLite r = (ReleaseLite) v.getTag();
        App.navigation.clickListener(getActivity().getSupportFragmentManager(), r, LocalStorage.isReleaseOffline(r.getIdRelease()));
    };

    protected DataSetObserver offlineObserver = new DataSetObserver() {
        @Override public void onChanged() {
            // Any change to offline data reloads the whole list from page 0.
            loadData();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed (onPause removes it), so hidden fragments do not reload.
        if (isOfflineMode()) LocalStorage.offlineObservers.add(offlineObserver);
        // A first load that onPause cut short starts again; progress shows while a load runs.
        if (contents == null && asLd == null) loadData();
        toggleProgress(asLd != null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asLd != null) {
            // Interrupting and clearing asLd makes the loader fail its check, so its result is
            // never posted.
            asLd.interrupt();
            asLd = null;
        }
        if (isOfflineMode()) LocalStorage.offlineObservers.remove(offlineObserver);
        toggleProgress(false);
    }

}
