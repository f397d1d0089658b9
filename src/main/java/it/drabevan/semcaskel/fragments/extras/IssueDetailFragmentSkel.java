/*
 * Displays one issue taken from the "source" argument: its category icon and title, its message,
 * its position in degrees and a gallery of its images. onCreate reads the issue and works out the
 * gallery height. onCreateView applies fonts and that height. onActivityCreated hides the content
 * behind a progress bar until a worker thread posts setupView to the UI thread, and onPause
 * interrupts that thread.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public class IssueDetailFragmentSkel extends Fragment {

    protected ContentIssue source;
    /**
     * Gallery height in pixels: the display width divided by AppConfig.IMG_RATIO_FULL. A width of
     * 1080 and a ratio of 2 give 540, and the compound division truncates any fraction back to an
     * int.
     */
    protected int boxH;
    private Thread loadThread;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a ContentIssue under "source", because setupView dereferences it
        // and its parts with no null checks.
        source = (ContentIssue) getArguments().getSerializable("source");
        boxH = HardwareHelper.getDisplayWidth(getActivity());
        boxH /= AppConfig.IMG_RATIO_FULL;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.issue_detail_fragment, container, false);
        int[] ids = {R.id.txtCategory, R.id.txtMessage, R.id.txtPos};
        for (int id : ids)
            ViewHelper.setTextFont(myView.findViewById(id), AppConfig.STD_FONT);
        // The height is set before layout, so the gallery slot already has its final size while
        // the content is still hidden.
        ViewHelper.setViewHeight(myView.findViewById(R.id.imgGlr), boxH);
        return myView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.issue_title));
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
        // The thread loads nothing itself. It only checks that the fragment still has an activity
        // and a view, then hands the visibility swap and setupView to the UI thread, since views
        // may only be touched there.
        loadThread = new Thread(() -> {
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
                    setupView();
                });
            }
        });
        loadThread.start();
    }

    /**
     * Runs on the UI thread after the content becomes visible. The issue's category, geo point and
     * images array must be non-null, since each is used directly.
     */
    protected void setupView() {
        ImageLoader.getInstance().displayImage(source.getCategory().iconPath, (ImageView) getView().findViewById(R.id.imgCat));
        ((TextView) getView().findViewById(R.id.txtCategory)).setText(source.getCategory().title);
        ((TextView) getView().findViewById(R.id.txtMessage)).setText(source.getText());
        ((TextView) getView().findViewById(R.id.txtPos)).setText(source.getGeoPoint().toPrettyDegreeString());
        // With no images the gallery is removed from the layout instead of showing an empty slot.
        // Otherwise it is filled uncached, with the on and off indicator drawables.
        if (source.getImages().length > 0) {
            ((SEMCASlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(false);
            ((SEMCASlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(source.getImages(), R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
        } else
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the worker if the fragment leaves the screen first. A UI task the worker has
        // already posted is not withdrawn by the interrupt.
        if (loadThread != null)
            loadThread.interrupt();
    }
}
