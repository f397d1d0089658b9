/*
 * Shows the reviews of one point or one release in a list and lets a logged-in user open the
 * matching review form. The subject comes from the "source" argument, and that one value decides
 * which title, which review download, which form and which row binding are used. Reviews are
 * downloaded on a background thread and handed to the UI thread, where a progress bar is swapped
 * for the list. The loaded list is kept in a field, so a rebuilt view shows it again without a new
 * download. A load still running when the fragment pauses is interrupted.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.recycler.UniversalViewHolder;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;

import java.util.List;

public class ReviewListFragmentSkel extends Fragment {
    /**
     * Read once in onCreate. Every type check in the class tests this value, so any other type
     * shows a "???" title, adds no review button action and loads nothing.
     */
    protected Object source; //PointLite | Release
    /**
     * Null means "not loaded yet" or "last load failed", and it is the only trigger for a new
     * download in onActivityCreated. Rows are cast to ContentReview or ReleaseReview according to
     * source, so the two fields must agree.
     */
    protected List<?> reviews; //ContentReview | ReleaseReview
    private Thread loadThread;

    /**
     * When the user is not logged in, the same click is replayed as a callback, so the login check
     * runs again before any form is opened.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!SEMCAUser.isLoggedIn()) {
                //The review form is opened after the user logs in
                ((MainActivity) requireActivity()).openUserOnStack(() -> onClick(v));
                return;
            }
            // A source that is neither type makes a logged-in click do nothing.
            if (source instanceof PointLite)
                FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeReviewFormFragment((PointLite) source));
            else if (source instanceof Release)
                FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeReviewFormFragment((Release) source));
        }
    };

    /**
     * Falls back to "???" for an unknown source type.
     */
    protected String getPageTitle() {
        if (source instanceof PointLite)
            return ((PointLite) source).getTitle();
        else if (source instanceof Release)
            return ((Release) source).getTitle();
        return "???";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getArguments().getSerializable("source");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.review_list_fragment, container, false);
        ((TextView) v.findViewById(R.id.txtHeader)).setText(getPageTitle());
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        v.findViewById(R.id.btAddReview).setOnClickListener(clickListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.reviews_title));

        // A cached list skips the thread and the progress bar and is bound at once in the else
        // branch.
        if (reviews == null) {
            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            // The download runs off the UI thread. Views are touched only inside runOnUiThread.
            loadThread = new Thread(() -> {
                try {
                    loadReviews();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the list makes the UI show the error toast, and the next
                    // onActivityCreated tries again instead of binding a partial result.
                    reviews = null;
                }
                // The fragment may have been detached or lost its view while loading, checked
                // again on the UI thread. Then the UI update is skipped, but a loaded list stays
                // cached for the next onActivityCreated.
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getView() == null) return;
                        // Reaching here with null covers both a thrown exception and a source of
                        // unknown type, since loadReviews then assigns nothing.
                        if (reviews != null) {
                            setupView();
                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            loadThread.start();
        } else {
            setupView();
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the worker thread and writes the shared field directly. Each branch calls the
     * interface method for its own type, so the list element type follows the source type.
     */
    protected void loadReviews() {
        if (source instanceof PointLite)
            reviews = SEMCAInterface.getContentReviews((PointLite) source, false);
        else if (source instanceof Release)
            reviews = SEMCAInterface.getReleaseReviews((Release) source, false);
    }

    /**
     * The adapter is built on whatever list the field holds at this moment and keeps that
     * reference.
     */
    protected void setupView() {
        ((RecyclerView) getView().findViewById(R.id.lvList)).setAdapter(new ReviewAdapter(reviews));
    }

    /**
     * Called for every bind, so fonts are reapplied to recycled rows. The time line joins the
     * formatted date and time with one space, such as date "3/5" and time "14:20" giving "3/5
     * 14:20".
     */
    protected void setItemView(View itemView, Object item) {
        int[] textIds = {R.id.txtTitle, R.id.txtTime, R.id.txtText};
        for (int id : textIds)
            ViewHelper.setTextFont(itemView.findViewById(id), AppConfig.STD_FONT);

        if (source instanceof PointLite) {
            ContentReview review = (ContentReview) item;
            ((TextView) itemView.findViewById(R.id.txtTitle)).setText(review.getUserLabel());
            ((TextView) itemView.findViewById(R.id.txtTime)).setText(CalendarHelpers.formatDate(review.getDate()) + " " + CalendarHelpers.formatTime(review.getDate()));
            ((TextView) itemView.findViewById(R.id.txtText)).setText(review.getMessage());
            ((RatingBar) itemView.findViewById(R.id.rtnBar)).setRating(review.getScore());
            // Only content reviews can carry images. The gallery is hidden when the array is null
            // or empty, so a recycled row does not keep the previous review's pictures.
            if (review.getImages() != null && review.getImages().length > 0) {
                ((SEMCASlideMiniGallery) itemView.findViewById(R.id.imgGlr)).initGallery(review.getImages(), R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
                itemView.findViewById(R.id.imgGlr).setVisibility(View.VISIBLE);
            } else
                itemView.findViewById(R.id.imgGlr).setVisibility(View.GONE);
        } else if (source instanceof Release) {
            ReleaseReview review = (ReleaseReview) item;
            ((TextView) itemView.findViewById(R.id.txtTitle)).setText(review.getUserLabel());
            ((TextView) itemView.findViewById(R.id.txtTime)).setText(CalendarHelpers.formatDate(review.getDate()) + " " + CalendarHelpers.formatTime(review.getDate()));
            ((TextView) itemView.findViewById(R.id.txtText)).setText(review.getMessage());
            ((RatingBar) itemView.findViewById(R.id.rtnBar)).setRating(review.getScore());
        }
    }

    /**
     * Binding is handed back to the fragment's setItemView, so subclasses change rows by
     * overriding that method, not the adapter.
     */
    protected class ReviewAdapter extends RecyclerView.Adapter<UniversalViewHolder> {

        private final List<?> items; //ContentReview | ReleaseReview

        public ReviewAdapter(List<?> items) {
            this.items = items;
        }

        @Override
        public UniversalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.review_list_item, parent, false);
            return new UniversalViewHolder(v);
        }

        @Override
        public void onBindViewHolder(UniversalViewHolder holder, int position) {
            setItemView(holder.convertView, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so a single view type lets any recycled holder be reused
            // for any position.
            return 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the reference lets a later pause skip the interrupt. Whether the download stops
        // depends on how the blocking call reacts to the interrupt, and the thread's own null
        // checks still guard the UI update.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }

}
