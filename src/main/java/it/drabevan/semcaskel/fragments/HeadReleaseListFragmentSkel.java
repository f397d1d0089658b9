/*
 * Shows a list of releases fetched off the main thread from SEMCAInterface.getReleaseList, with a
 * header row above them and further pages appended as the user scrolls. onCreate sizes the row
 * images, and onActivityCreated sets the action bar title and then either fetches page 0 through
 * loadData or reuses contents from an earlier load of this instance. setupList then shows the
 * empty label, or attaches the adapter and a scroll listener that fetches the later pages. asLd
 * holds the most recent fetch thread, which onPause interrupts, and onResume refreshes userLoc for
 * the fetches that follow.
 */
package it.drabevan.semcaskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.EndlessScrollListener;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.LocalStorage;

import java.util.List;

public class HeadReleaseListFragmentSkel extends Fragment {
    protected List<ReleaseLite> contents = null;
    protected ArrayAdapter<ReleaseLite> adp;

    /**
     * Height in pixels given to each row's background image, set once in onCreate.
     */
    protected int boxH;

    /**
     * Only the latest fetch thread is kept here: each load-more fetch replaces the reference to
     * the one before it.
     */
    private Thread asLd;
    protected MyLatLng userLoc = null;

    @Override
    public void onCreate(Bundle bun) {
        super.onCreate(bun);
        // Row height follows the image ratio from the display width: a 1080-pixel-wide display
        // with a ratio of 2 gives 540.
        boxH = (int)((float)HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
        View res = inflater.inflate(R.layout.paralllist_frag, parent, false);
        ViewHelper.setProgressIndeterminateColor(res.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments().containsKey("ab_title"))
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getArguments().getString("ab_title"));
        else
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getString(R.string.pubbs_available));

        // On a fresh instance contents is null, so data is fetched; when the instance keeps a list
        // from an earlier load but has a new view, the list is rebuilt without a network call.
        if (contents == null)
            loadData();
        else {
            asLd = null;
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            setupList();
        }
    }

    /**
     * Hides the list behind the progress bar and fetches page 0 with the filter arguments; missing
     * filters are passed as null. On a fresh instance this runs before onResume has asked for a
     * location, so userLoc is then null.
     */
    protected void loadData() {
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);

        asLd = new Thread(() -> {
            final List<ReleaseLite> releases = SEMCAInterface.getReleaseList(
                    getArguments().getString("filter_area", null),
                    getArguments().getString("filter_act", null),
                    getArguments().getString("filter_season", null),
                    userLoc, 0);

            // A fetch that returns after the fragment is detached or its view is gone posts
            // nothing to the UI.
            if (getActivity() != null && getView() != null)
                getActivity().runOnUiThread(() -> {
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);

                    // A null result is the failure case and only shows a toast, while an empty
                    // list counts as success and reaches setupList's empty label.
                    if (releases != null) {
                        contents = releases;
                        setupList();
                    } else
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                });
        });
        asLd.start();
    }

    private void setupList() {
        // An empty first page shows the "empty" label in place of the list and attaches no adapter
        // or scroll listener, so nothing more is ever requested.
        if (contents.size() == 0) {
            getView().findViewById(R.id.lvList).setVisibility(View.GONE);
            ((TextView)getView().findViewById(R.id.lblEmpty)).setText(R.string.pubb_list_empty);
            getView().findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
            ((ListView)getView().findViewById(R.id.lvList)).setOnScrollListener(new EndlessScrollListener(3) {
                @Override
                public void onLoadMore(int cPage, int totalItemsCount, FinishedLoadingCallback callback) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    asLd = new Thread(()->{
                        final List<ReleaseLite> releases = SEMCAInterface.getReleaseList(
                                getArguments().getString("filter_area", null),
                                getArguments().getString("filter_act", null),
                                getArguments().getString("filter_season", null),
                                userLoc, cPage);

                        if (getActivity() != null && getView() != null)
                            getActivity().runOnUiThread(()->{
                                getActivity().setProgressBarIndeterminateVisibility(false);
                                // An empty page tells the listener the list has ended; a non-empty
                                // one is appended to the adapter and reported as finished. A null
                                // result calls neither callback.
                                if (releases != null)
                                    if (releases.size() == 0)
                                        callback.notifyEndElements();
                                    else {
                                        adp.addAll(releases);
                                        callback.notifyFinishedLoading();
                                    }
                            });
                    });
                    asLd.start();
                }
            });
            ((ListView)getView().findViewById(R.id.lvList)).setAdapter(adp = setupListAdapter());
        }
    }

    protected ArrayAdapter<ReleaseLite> setupListAdapter() {
        // The adapter shows one more row than it has releases, with the header at position 0: 5
        // releases give 6 rows, and position 3 shows the release at index 2. getItem(0) returns
        // null, so the header row never reads a release.
        return new ArrayAdapter<ReleaseLite>(getActivity(), getItemLayout(), R.id.txtTitle, contents) {

            @Override
            public int getCount() {
                return super.getCount()+1;
            }

            @Override
            public ReleaseLite getItem(int pos) {
                if (pos == 0)
                    return null;
                else
                    return super.getItem(pos-1);
            }

            @Override
            public View getView(int position, View cView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case 0:
                        return setHeadView(cView, parent);
                    case 1:
                        return setRowView(cView, parent, getItem(position));
                }

                return cView;
            }

            // Two view types let the ListView recycle header and release rows apart, so
            // setHeadView and setRowView only receive a view of their own layout, or null.
            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };
    }

    // Per sottoclassare...
    protected int getItemLayout() {
        return R.layout.pubb_list_item;
    }
    // Per sottoclassare...
    protected int getHeadItemLayout() {
        return R.layout.release_row_image;
    }

    /**
     * The default header is only the inflated layout, with no data bound to it; subclasses can
     * override this to fill it in.
     */
    protected View setHeadView(View cView, ViewGroup parent) {
        if (cView == null)
            cView = LayoutInflater.from(getActivity()).inflate(getHeadItemLayout(), parent, false);

        return cView;
    }

    /**
     * Reads the release stored as the tag of the clicked overlay by setRowView, and passes along
     * whether that release is stored offline.
     */
    protected View.OnClickListener itemListener = v -> {
        ReleaseLite release = (ReleaseLite)v.getTag();
        App.navigation.clickListener(
                this.getActivity().getSupportFragmentManager(), release,
                LocalStorage.isReleaseOffline(release.getIdRelease()));
    };

    /**
     * Inflation, image height and click listener are set up only when no recycled view is given.
     * Texts, image and tag are set on every call, so a recycled row always refers to its current
     * release.
     */
    protected View setRowView(View cView, ViewGroup parent, ReleaseLite item) {
        if (cView == null) {
            cView = LayoutInflater.from(getActivity()).inflate(getItemLayout(), parent, false);
            ViewHelper.setViewHeight(cView.findViewById(R.id.imgBg), boxH);
            cView.findViewById(R.id.vOverlay).setOnClickListener(itemListener);
        }

        ((TextView)cView.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView)cView.findViewById(R.id.txtItiNum)).setText(String.valueOf(item.getItinerariCount()));
        cView.findViewById(R.id.imgCatIcon).setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(item.getCoverImage(R.drawable.cover_default), ((ImageView)cView.findViewById(R.id.imgBg)));
        cView.findViewById(R.id.vOverlay).setTag(item);
        ViewHelper.setTextFont(cView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ViewHelper.setTextFont(cView.findViewById(R.id.txtItiNum), AppConfig.STD_FONT);

        return cView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Throws SecurityException when location permission is missing; the stack trace is
            // printed and userLoc stays as it was. A null location also leaves the earlier value
            // in place.
            LocationEngineHelpers.getLastLocationAsync(getContext(), location -> {
                if (location != null)
                    userLoc = new MyLatLng(location);
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting the thread does not undo its result; what keeps a late result off a
        // detached fragment is the getActivity/getView check inside the thread.
        if (asLd != null) {
            asLd.interrupt();
            asLd = null;
        }
        // Hides the load-more indicator that onLoadMore turns on, in case the fetch that would
        // hide it never posts back.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }
}
