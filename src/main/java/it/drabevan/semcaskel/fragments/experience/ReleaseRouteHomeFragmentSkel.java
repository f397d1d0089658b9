/*
 * Shows a vertical list of releases, with a fixed button row at the top, in which each release row
 * holds a horizontal strip of thumbnails loaded on its own background thread. onActivityCreated
 * either calls loadData, which runs loadDataBackground on a worker thread, or reuses a releases
 * list kept from an earlier view; startMainAdapter then binds that list to the ListView. The
 * adapter maps position 0 to the button row and position i to releases[i-1]. For each row,
 * setRowView starts a thread that fetches either the release's child pages (keeping only those
 * whose content is a RouteLite) or the promotions, then hands the result to a RowAdapter. A row
 * view's tag holds its current loading thread so results from a replaced thread are dropped, while
 * a thumbnail view's tag holds its bound item, which thumbItemListener reads to navigate.
 */
package it.drabevan.semcaskel.fragments.experience;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.recycler.UniversalViewHolder;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.LocalStorage;

import java.util.ArrayList;
import java.util.List;

public class ReleaseRouteHomeFragmentSkel extends Fragment {

    /**
     * Layout resources for thumbnails (RowAdapter), the top button row (setFirstButtonView) and
     * release rows (setRowView); protected so subclasses can swap them.
     */
    protected int LAYOUT_THUMB_ITEM_R = R.layout.release_thumb_item;
    protected int LAYOUT_ROW_BUTTON_R =  R.layout.release_row_button;
    protected int LAYOUT_ROW_ITEM_R =  R.layout.release_row_item;

    /**
     * When true and the list loads, a synthetic release with id "_promotions" is appended, so the
     * last release row shows promotions instead of routes.
     */
    protected boolean injectPromotion = true;

    // Query Filters
    protected String slugArea = null;
    /**
     * Passed as-is to getReleaseHomeList; slugSeason is also read by the top button when it opens
     * the routes map.
     */
    protected String slugActivity = null;
    protected String slugSeason  = null;

    // Protected data
    protected List<ReleaseLite> releases = null;

    // Private data
    private Thread loadThread;


    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public ReleaseRouteHomeFragmentSkel() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain prgBar and lvList, which the loading code toggles
        // between.
        View myView = inflater.inflate(R.layout.paralllist_frag, container, false);
        ViewHelper.setProgressIndeterminateColor(myView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return myView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Make sure the ABS has the right title
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, App.APP_NAME);

        // Load data
        if (releases == null) {
            // releases outlives the view, so when the view is re-created on the same fragment
            // instance the kept list is shown without another network call.
            loadData();
        } else {
            // Simulate load ended
            loadThread= null;
            // Clearing loadThread and hiding prgBar keeps onResume from starting a reload, since
            // it reloads only when both show an unfinished load.
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
            startMainAdapter(releases);
        }
    }


    /**
     * Needs a live view; it is called from onActivityCreated and onResume, after the view exists.
     */
    protected void loadData() {
        // Show progress bar
        getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        // Load list in background
        loadThread = new Thread(() ->
        {
            // Runs on the worker thread and, as a side effect, fills the releases field that
            // startMainAdapter reads below.
            final Boolean outCome = loadDataBackground();

            // onPause nulls loadThread, so a load that finishes after a pause skips the UI update
            // and leaves prgBar visible; onResume then sees that and calls loadData again.
            if (getActivity() != null && getView() != null) {
                Thread thread = loadThread;
                if (thread != null && !thread.isInterrupted()) {
                    getActivity().runOnUiThread(() ->
                    {
                        // The view may have been destroyed since the check above
                        if (getView() == null) return;
                        // Show data
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        // false means the list came back null; prgBar is already hidden, so
                        // onResume will not retry and only the toast remains.
                        if (outCome) {
                            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                            startMainAdapter(releases);
                        } else {
                            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        loadThread.start();
    }


    /**
     * Returns TRUE whenever the list is non-null, so an empty list counts as success and shows
     * only the button row.
     */
    protected Boolean loadDataBackground() {
        // Retrieve releases list from SEMCA
        releases = SEMCAInterface.getReleaseHomeList(slugArea, slugActivity, slugSeason, null);

        // Inject the promotions row
        if (releases != null && injectPromotion) {
            try {
                // The id "_promotions" is the value setRowView checks to pick the promotions
                // branch. getString throws IllegalStateException when the fragment is no longer
                // attached; that is swallowed and the list is returned without the promotions row.
                ReleaseLite promo = new ReleaseLite("_promotions", getString(R.string.experiences_label), null, null, false, false, "_promotions");
                releases.add(promo);
            } catch (Exception ignore) {
            }
        }

        return releases != null;
    }


    @Override
    public void onPause() {
        // Stop bg load because at this point it's not needed anymore
        super.onPause();
        // Nulling the field is what makes a running load skip its UI update, because the worker
        // reads loadThread before posting.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A load stopped by onPause before it showed the list is started again
        if (loadThread == null && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            loadData();
    }


    /**
     * Example: with 3 releases getCount returns 4, position 0 is the button row and position 2
     * shows releases.get(1).
     */
    private void startMainAdapter(List<ReleaseLite> itemList) {

        final ArrayAdapter itiAdapter = new ArrayAdapter<ReleaseLite>(getActivity(), LAYOUT_ROW_ITEM_R, R.id.txtSectionTitle, itemList) {
            public int getCount() {
                return super.getCount() + 1;
            }


            // Position 0 yields null, but getView never passes it to setRowView because that
            // position has view type 0.
            public ReleaseLite getItem(int i) {
                if (i == 0)
                    return null;
                else
                    return super.getItem(i - 1);
            }


            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View rView;

                // Two view types make the ListView recycle button rows only into button rows and
                // release rows only into release rows, so each setter gets either null or a view
                // of its own layout.
                switch (getItemViewType(position)) {
                    case 0:
                        rView = setFirstButtonView(convertView, parent);
                        break;
                    case 1:
                        rView = setRowView(convertView, parent, getItem(position));
                        break;
                    default:
                        rView = convertView;
                }

                return rView;
            }


            @Override
            public int getItemViewType(int i) {
                if (i == 0)
                    return 0;
                else
                    return 1;
            }


            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };

        ((ListView) getView().findViewById(R.id.lvList)).setAdapter(itiAdapter);
    }


    /**
     * slugSeason is read at click time, so a filter changed after the list was built is still
     * used.
     */
    private final View.OnClickListener firstRowClickListener = view ->
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                    FragmentCreator.forgeMapRoutesFilterableFragment(slugSeason));


    /**
     * The listener is attached only when inflating; a recycled view already carries it.
     */
    protected View setFirstButtonView(View convertView, ViewGroup parent) {
        View rView = convertView;
        if (rView == null) {
            rView = LayoutInflater.from(getActivity()).inflate(LAYOUT_ROW_BUTTON_R, parent, false);
            rView.findViewById(R.id.btRow).setOnClickListener(firstRowClickListener);
        }

        rView.setVisibility(View.VISIBLE);

        return rView;
    }


    /**
     * relItem must be non-null with a non-null id, since getTitle and equals are called on it
     * directly.
     */
    protected View setRowView(View convertView, ViewGroup parent, final ReleaseLite relItem) {
        View rView = convertView;
        if (rView == null) {
            rView = LayoutInflater.from(getActivity()).inflate(LAYOUT_ROW_ITEM_R, parent, false);
            ViewHelper.setTextFont(rView.findViewById(R.id.lblEmpty), AppConfig.STD_FONT);
        }

        // A recycled row may still have its previous loading thread running; its result is dropped
        // since the row's tag no longer holds it
        if (rView.getTag() != null)
            ((Thread) rView.getTag()).interrupt();

        TextView txtSectionTitleCtrl = rView.findViewById(R.id.txtSectionTitle);
        txtSectionTitleCtrl.setText(relItem.getTitle());
        ViewHelper.setTextFont(rView.findViewById(R.id.txtSectionTitle), AppConfig.STD_FONT);

        if (!relItem.getIdRelease().equals("_promotions")) {
            // Load the release's child pages from the service
            final View rowView = rView;
            // Any exception, including one from a null cover, leaves childrenPages null, which
            // ends in the empty label.
            Thread taskLoadSublist = new Thread(() ->
            {
                // Load data from server
                List<ReleasePage> childrenPages = null;
                try {
                    childrenPages = SEMCAInterface.getReleaseCover(getActivity(), relItem.getIdRelease(), false, false)
                            .getChildren();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Captured on the worker so the UI callback can compare it with the row's current
                // tag.
                final Thread self = Thread.currentThread();
                if (getActivity() != null && getView() != null) {
                    final List<ReleasePage> finalChildrenPages = childrenPages;
                    getActivity().runOnUiThread(() ->
                    {
                        // Example: the row is rebound from release A to B while A is loading; when
                        // A's thread finishes the tag holds B's thread, so A's pages are not
                        // shown.
                        if (rowView.getTag() != self) return;
                        // Update progressbar
                        rowView.findViewById(R.id.prgSectionBar).setVisibility(View.GONE);

                        // Example: 5 children of which 2 are RouteLite give an adapter of 2; if
                        // none are RouteLite the adapter is empty but the list is still shown and
                        // lblEmpty stays hidden.
                        if (finalChildrenPages != null && finalChildrenPages.size() > 0) {
                            // Filter only items of type RouteLite, other excluded
                            List<ReleasePage> finalChildrenPagesR = new ArrayList<>();
                            for (ReleasePage page : finalChildrenPages)
                                if (page.getContent() instanceof RouteLite)
                                    finalChildrenPagesR.add(page);

                            ((RecyclerView)rowView.findViewById(R.id.lvRowList)).setAdapter(new RowAdapter(finalChildrenPagesR));
                            rowView.findViewById(R.id.lvRowList).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            // The tag is set before start, so by the time the UI callback runs it already holds
            // this thread.
            rView.setTag(taskLoadSublist);

            // A recycled view may still show the previous row's results or empty label, so all
            // three states are reset before loading.
            rView.findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            rView.findViewById(R.id.prgSectionBar).setVisibility(View.VISIBLE);
            rView.findViewById(R.id.lvRowList).setVisibility(View.INVISIBLE);

            taskLoadSublist.start();
        } else {
            // Row content is the list of promotions

            // Start download
            final View rowView = rView;
            // Same pattern as the release branch, but the fetched promotions are shown unfiltered.
            Thread taskLoadSublist = new Thread(() ->
            {
                // Load promotions from server
                List<Promotion> promo = null;
                try {
                    promo = SEMCAInterface.getPromotions();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Thread self = Thread.currentThread();
                if (getActivity() != null && getView() != null) {
                    final List<Promotion> finalPromo = promo;
                    getActivity().runOnUiThread(() ->
                    {
                        if (rowView.getTag() != self) return;
                        // Update progressbar
                        rowView.findViewById(R.id.prgSectionBar).setVisibility(View.GONE);

                        // RowAdapter receives Promotion items here; setItemThumbView picks the
                        // matching setRowItemView by type.
                        if (finalPromo != null && finalPromo.size() > 0) {
                            ((RecyclerView)rowView.findViewById(R.id.lvRowList)).setAdapter(new RowAdapter(finalPromo));
                            rowView.findViewById(R.id.lvRowList).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            rView.setTag(taskLoadSublist);

            rView.findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            rView.findViewById(R.id.prgSectionBar).setVisibility(View.VISIBLE);
            rView.findViewById(R.id.lvRowList).setVisibility(View.INVISIBLE);

            taskLoadSublist.start();
        }

        return rView;
    }


    /**
     * Backs one horizontal strip; items are ReleasePage or Promotion, and all use one thumbnail
     * layout.
     */
    protected class RowAdapter extends RecyclerView.Adapter<UniversalViewHolder> {

        /**
         * Holds the list reference passed in; the adapter reads it directly on each bind.
         */
        private final List<?> items;

        RowAdapter(List<?> itemList) {
            super();
            items = itemList;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }


        @Override
        public UniversalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every thumbnail shares thumbItemListener, which finds its item through the tag set
            // at bind time.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_THUMB_ITEM_R, parent, false);
            convertView.setOnClickListener(thumbItemListener);
            return new UniversalViewHolder(convertView);
        }


        @Override
        public void onBindViewHolder(UniversalViewHolder holder, int position) {
            View rView = holder.convertView;
            Object item = items.get(position);

            setItemThumbView(rView, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }


    /**
     * The tag holds the item last bound to this thumbnail; tags of other types are ignored.
     */
    private final View.OnClickListener thumbItemListener = view ->
    {
        if (view.getTag() instanceof ReleasePage) {

            ReleasePage page = (ReleasePage) view.getTag();
            // Whether the release is offline is looked up from LocalStorage at each click.
            App.navigation.clickListener(getActivity().getSupportFragmentManager(),
                    page,
                    LocalStorage.isReleaseOffline(page.getIdRelease()));

        } else if (view.getTag() instanceof Promotion) {

            Promotion promotion = (Promotion) view.getTag();

            FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(),
                    FragmentCreator.forgePromotionDetailFragment(promotion));
        }
    };


    /**
     * The tag is set before populating, so the listener sees the bound item; an item of another
     * type only sets the tag and leaves the view's previous content.
     */
    protected void setItemThumbView(View rView, Object item) {

        rView.setTag(item);
        if (item instanceof ReleasePage)
            setRowItemView(rView, (ReleasePage) item);
        else if (item instanceof Promotion)
            setRowItemView(rView, (Promotion) item);
    }


    protected void setRowItemView(View rView, ReleasePage page) {
        // Requires the page content to be a RouteLite, which setRowView's filter ensures for pages
        // shown on this screen.
        RouteLite itinerary = (RouteLite) page.getContent();
        ImageLoader.getInstance().displayImage(itinerary.getThumb(), (ImageView) rView.findViewById(R.id.imgThumb));

        ((TextView) rView.findViewById(R.id.txtTitle)).setText(page.getTitle());
        ViewHelper.setTextFont(rView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);

        rView.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
        rView.findViewById(R.id.txtSubtitle).setVisibility(View.GONE);

        rView.findViewById(R.id.boxItiNum).setVisibility(View.VISIBLE);
    }


    protected void setRowItemView(View rView, Promotion promo) {
        ImageLoader.getInstance().displayImage(promo.getImage(), (ImageView) rView.findViewById(R.id.imgThumb));
        // Only promotion thumbs pass the exp_thumb_width dimension to setViewHeight for the image
        // frame; release thumbs do not.
        ViewHelper.setViewHeight(rView.findViewById(R.id.imgFrame), getResources().getDimensionPixelSize(R.dimen.exp_thumb_width));

        ((TextView) rView.findViewById(R.id.txtTitle)).setText(promo.getTitle());
        ViewHelper.setTextFont(rView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);

        ((TextView) rView.findViewById(R.id.txtSubtitle)).setText(promo.getPrice());
        ViewHelper.setTextFont(rView.findViewById(R.id.txtSubtitle), AppConfig.STD_FONT);
        // Made visible explicitly because the release path hides the subtitle on the same kind of
        // recycled view.
        rView.findViewById(R.id.txtSubtitle).setVisibility(View.VISIBLE);

        // Promotions hide boxItiNum, which the release path shows.
        rView.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
    }

}
