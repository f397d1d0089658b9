/*
 * Builds a home screen as a vertical list: a header button on top, then one row per release
 * category, and each row holds a horizontal strip of thumbnails. The category list is fetched once
 * on a background thread and cached in category_filters, with an optional synthetic "_promotions"
 * category added at the end. Each row starts its own loader thread and keeps that thread in the
 * row view's tag. A recycled row interrupts its old loader and ignores the old result. Taps are
 * routed by the tag type of each thumbnail: a release, a promotion, or a trailing "more" tile that
 * opens the full release list for the category.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.recycler.UniversalViewHolder;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.ReleaseCategory;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.LocalStorage;

import java.util.List;

public class ExperienceFragmentSkel extends Fragment {
    
    private Thread loadingThread;
    /**
     * Null until the first successful fetch. The list is kept across view recreation, so returning
     * to the fragment rebuilds the rows without fetching again.
     */
    protected List<ReleaseCategory> category_filters = null;
    /**
     * When true, a synthetic category with slug "_promotions" is appended, and its row loads
     * promotions instead of releases.
     */
    protected boolean injectPromotion = true;

    /**
     * Opens the category selector built for the "route" macro type.
     */
    private final View.OnClickListener firstRowClickListener = v -> FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeCategorySelectorFragment("route"));

    /**
     * The tag cast holds because only "more" tiles get this listener, and setMoreThumbView tags
     * them with a ReleaseCategory.
     */
    private final View.OnClickListener moreReleasesClickListener = v -> FragmentHelpers.changeFragmentWithBack(
            getActivity().getSupportFragmentManager(),
            FragmentCreator.forgeReleaseListFragment(null, ((ReleaseCategory)v.getTag()).slug, null));

    /**
     * The tag set by setItemThumbView decides the target. A release is passed to the app's
     * navigation with its offline flag from LocalStorage, and a promotion opens its detail
     * fragment.
     */
    private final View.OnClickListener thumbItemListener = v -> {
        if (v.getTag() instanceof ReleaseLite) {
            ReleaseLite itinerario = (ReleaseLite) v.getTag();
            App.navigation.clickListener(getActivity().getSupportFragmentManager(), itinerario, LocalStorage.isReleaseOffline(itinerario.getIdRelease()));
        } else if (v.getTag() instanceof Promotion) {
            Promotion promo = (Promotion) v.getTag();
            FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgePromotionDetailFragment(promo));
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.paralllist_frag, container, false);

        ViewHelper.setProgressIndeterminateColor(layout.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, App.APP_NAME);
        if (category_filters == null) {
            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            loadingThread = new Thread(() -> {
                // The field is assigned here on the loading thread, so a failed fetch leaves it
                // null and the next onViewCreated loads again.
                category_filters = SEMCAInterface.getReleaseCategories(ReleaseCategory.ReleaseCatType.ATTIVITA);
                if (category_filters != null && injectPromotion)
                    try {
                        category_filters.add(new ReleaseCategory("_promotions", getString(R.string.experiences_label), null, null));
                    } catch (Exception e) {}
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The view may have been destroyed since the check above.
                        if (getView() == null) return;
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        if (category_filters != null) {
                            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                            startMainAdapter(category_filters);
                        } else {
                            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            loadingThread.start();
        } else {
            // A cached list already ends with the promotions entry if one was added, so it is
            // shown as it is.
            loadingThread = null;
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
            startMainAdapter(category_filters);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the category loader is interrupted here. Row loaders are interrupted only when
        // their row view is reused.
        if(loadingThread != null) {
            loadingThread.interrupt();
            loadingThread = null;
        }
    }
    
    /**
     * The adapter has one more position than categories, with the header at position 0. For
     * example, 3 categories give a count of 4, and position 2 maps to category index 1.
     */
    private void startMainAdapter(List<ReleaseCategory> filters) {
        ((ListView) getView().findViewById(R.id.lvList)).setAdapter(
            new ArrayAdapter<ReleaseCategory>(getActivity(), R.layout.release_row_item, R.id.txtSectionTitle, filters) {
                // position 0 is the header button, categories follow
                @Override
                public int getCount() {
                    // This extra position is the header button.
                    return super.getCount() + 1;
                }

                @Override
                public ReleaseCategory getItem(int position) {
                    // The header position has no category, so it returns null and is never passed
                    // to setRowView.
                    if (position == 0)
                        return null;
                    else
                        return super.getItem(position - 1);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = null;

                    // There are two view types, so the ListView only hands back a convertView of
                    // the same kind. A header view is never reused as a category row, and a row
                    // never as a header.
                    switch (getItemViewType(position)) {
                        case 0:
                            v = setFirstButtonView(convertView, parent);
                            break;
                        case 1:
                            v = setRowView(convertView, parent, getItem(position));
                            break;
                    }
                    return v;
                }

                @Override
                public int getItemViewType(int position) {
                    return position == 0 ? 0 : 1;
                }

                @Override
                public int getViewTypeCount() {
                    return 2;
                }
            }
        );
    }

    protected int getFirstButtonLayout() {
        return R.layout.release_row_button;
    }

    /**
     * The background image and the click listener are set only when the view is first inflated. A
     * reused header already has both.
     */
    protected View setFirstButtonView(View v, ViewGroup vg) {
        if (v == null) {
            v = LayoutInflater.from(getActivity()).inflate(getFirstButtonLayout(), vg, false);
            ((ImageView)v.findViewById(R.id.imgBg)).setImageResource(R.drawable.experience_top_bg);
            v.findViewById(R.id.btRow).setOnClickListener(firstRowClickListener);
        }
        v.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * The row's title is reset on every bind, and its progress bar, empty label and thumbnail
     * strip are reset to the loading state before the loader starts.
     */
    protected View setRowView(View v, ViewGroup vg, final ReleaseCategory filter) {
        if (v == null) {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.release_row_item, vg, false);
            ViewHelper.setTextFont(v.findViewById(R.id.lblEmpty), AppConfig.STD_FONT);
        }

        // A row view's tag holds the loader thread started for it. When the row is recycled, the
        // load for the category it showed before is interrupted, and its result, no longer the
        // row's own load, is dropped.
        if (v.getTag() != null) {
            ((Thread) v.getTag()).interrupt();
        }

        final View vFinal = v;

        ((TextView) v.findViewById(R.id.txtSectionTitle)).setText(filter.label);

        ViewHelper.setTextFont(v.findViewById(R.id.txtSectionTitle), AppConfig.STD_FONT);

        // Releases are loaded by the category slug, while the synthetic "_promotions" slug loads
        // promotions. The slug must be non-null, because equals is called on it.
        if(!filter.slug.equals("_promotions")) {
            Thread t = new Thread(() -> {
                final List<ReleaseLite> items = SEMCAInterface.getReleaseList(null, filter.slug, null, null, 0);
                // The thread captures itself so the UI callback can check, by identity, that it is
                // still the loader the row view holds.
                final Thread self = Thread.currentThread();
                if(getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(()->{
                        if (vFinal.getTag() != self) return;
                        vFinal.findViewById(R.id.prgSectionBar).setVisibility(View.GONE);
                        // A "more" tile is added only when exactly SEMCAUtils.RELEASE_PAGE_ITEMS
                        // releases came back, taken as a full first page. If that constant were
                        // 10, 10 releases would give 11 tiles and 9 releases would give 9.
                        if(items != null && items.size() > 0) {
                            ((RecyclerView) vFinal.findViewById(R.id.lvRowList)).setAdapter(new RowAdapter(items, items.size()!=SEMCAUtils.RELEASE_PAGE_ITEMS ? null : filter));
                            vFinal.findViewById(R.id.lvRowList).setVisibility(View.VISIBLE);
                        } else
                            vFinal.findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
                    });
                }
            });
            // The tag is set before the thread starts, so a recycle right after this call can
            // already find this thread and interrupt it.
            v.setTag(t);
            vFinal.findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            vFinal.findViewById(R.id.prgSectionBar).setVisibility(View.VISIBLE);
            vFinal.findViewById(R.id.lvRowList).setVisibility(View.INVISIBLE);
            t.start();
        } else {
            // Promotions have no paging here, so this adapter never gets a "more" tile.
            Thread t = new Thread(() -> {
                final List<Promotion> items = SEMCAInterface.getPromotions();
                final Thread self = Thread.currentThread();
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(()->{
                        if (vFinal.getTag() != self) return;
                        vFinal.findViewById(R.id.prgSectionBar).setVisibility(View.GONE);
                        if(items != null && items.size() > 0) {
                            ((RecyclerView) vFinal.findViewById(R.id.lvRowList)).setAdapter(new RowAdapter(items, null));
                            vFinal.findViewById(R.id.lvRowList).setVisibility(View.VISIBLE);
                        } else
                            vFinal.findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
                    });
                }
            });
            v.setTag(t);
            vFinal.findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            vFinal.findViewById(R.id.prgSectionBar).setVisibility(View.VISIBLE);
            vFinal.findViewById(R.id.lvRowList).setVisibility(View.INVISIBLE);
            t.start();
        }

        return v;
    }

    protected int getThumbItemLayout() {
        return R.layout.release_thumb_item;
    }

    /**
     * The item itself becomes the tag, which thumbItemListener reads to decide where a tap leads.
     */
    protected void setItemThumbView(View v, Object item) {
        v.setTag(item);

        if(item instanceof ReleaseLite)
            setRowItemView(v, (ReleaseLite)item);
        else if(item instanceof Promotion)
            setRowItemView(v, (Promotion)item);
    }

    /**
     * This tile changes the image scale type. It is safe because it only reuses holders of view
     * type 1, so release and promotion thumbnails never get these settings.
     */
    protected void setMoreThumbView(View v, Object filter) {
        v.setTag(filter);
        ((ImageView)v.findViewById(R.id.imgThumb)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView)v.findViewById(R.id.imgThumb)).setImageResource(R.drawable.ic_plus);
        ((TextView)v.findViewById(R.id.txtTitle)).setText(getString(R.string.releases_more_label));
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        v.findViewById(R.id.txtSubtitle).setVisibility(View.GONE);
        v.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
    }

    /**
     * Both row-item binders set the visibility of txtSubtitle and boxItiNum, so a reused thumbnail
     * shows only the fields for its own kind of item.
     */
    protected void setRowItemView(View v, ReleaseLite item) {
        ImageLoader.getInstance().displayImage(item.getThumbImage(), ((ImageView) v.findViewById(R.id.imgThumb)));
        ((TextView) v.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ((TextView) v.findViewById(R.id.txtItiNum)).setText(String.valueOf(item.getItinerariCount()));
        ViewHelper.setTextFont(v.findViewById(R.id.txtItiNum), AppConfig.STD_FONT);
        v.findViewById(R.id.txtSubtitle).setVisibility(View.GONE);
        v.findViewById(R.id.boxItiNum).setVisibility(View.VISIBLE);
    }

    /**
     * The image frame height is set from the exp_thumb_width dimension, and the price is shown in
     * the subtitle.
     */
    protected void setRowItemView(View v, Promotion item) {
        ImageLoader.getInstance().displayImage(item.getImage(), ((ImageView) v.findViewById(R.id.imgThumb)));
        ViewHelper.setViewHeight(v.findViewById(R.id.imgFrame), getResources().getDimensionPixelSize(R.dimen.exp_thumb_width));
        ((TextView) v.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ((TextView) v.findViewById(R.id.txtSubtitle)).setText(item.getPrice());
        ViewHelper.setTextFont(v.findViewById(R.id.txtSubtitle), AppConfig.STD_FONT);
        v.findViewById(R.id.txtSubtitle).setVisibility(View.VISIBLE);
        v.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
    }

    /**
     * Holds either releases or promotions. A non-null moreFilter adds one trailing tile that opens
     * the full release list for that filter.
     */
    protected class RowAdapter extends RecyclerView.Adapter<UniversalViewHolder> {
        private final List<?> items;
        private final Object moreFilter;

        public RowAdapter(List<?> items, Object moreFilter) {
            this.items = items;
            this.moreFilter = moreFilter;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last item is a "more" tile. For example, 5 items
            // plus a filter give 6 positions, and only position 5 has type 1.
            return moreFilter != null && position == items.size() ? 1 : 0;
        }

        @Override
        public UniversalViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
            // Both view types use the same thumbnail layout. Each holder gets its listener once at
            // creation, and holders are reused only within their own view type, so the listener
            // stays correct.
            View v = LayoutInflater.from(parent.getContext()).inflate(getThumbItemLayout(), parent, false);
            switch (itemViewType){
                case 0:
                    v.setOnClickListener(thumbItemListener);
                    break;
                case 1:
                    v.setOnClickListener(moreReleasesClickListener);
                    break;
            }
            return new UniversalViewHolder(v);
        }

        @Override
        public void onBindViewHolder(UniversalViewHolder holder, int position) {
            switch (getItemViewType(position)){
                case 0:
                    setItemThumbView(holder.convertView, items.get(position));
                    break;
                case 1:
                    setMoreThumbView(holder.convertView, moreFilter);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the "more" tile when there is one.
            return items.size() + (moreFilter != null ? 1 : 0);
        }
    }
}
