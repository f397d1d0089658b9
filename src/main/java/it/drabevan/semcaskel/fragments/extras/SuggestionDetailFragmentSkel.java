/*
 * Shows the details of one suggestion passed in as the "source" argument: category icon and title,
 * name, text, position and an image gallery. The gallery height is worked out once from the screen
 * width, and the rest of the content is filled in on the UI thread after a short hop through a
 * worker thread. Until then a progress bar is shown in place of the content.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public class SuggestionDetailFragmentSkel extends Fragment {
    protected ContentSuggestion source;

    /**
     * Gallery height in pixels, set in onCreate and applied to the gallery view in onCreateView.
     */
    protected int boxH;

    private Thread loadThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = (ContentSuggestion) getArguments().getSerializable("source");
        // Width divided by the ratio, truncated to an int. For example, a 1080 px wide screen and
        // a ratio of 1.5 give a height of 720.
        boxH = (int) (HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO_FULL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestion_detail_fragment, container, false);

        int[] textIds = {R.id.txtCategory, R.id.txtTitle, R.id.txtMessage, R.id.txtPos};
        for (int id : textIds)
            ViewHelper.setTextFont(v.findViewById(id), AppConfig.STD_FONT);

        ViewHelper.setViewHeight(v.findViewById(R.id.imgGlr), boxH);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.service_title));

        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
        // The thread loads nothing itself. It only posts setupView to the UI thread, so the
        // content appears after this callback has returned and the progress bar has been shown.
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

    protected void setupView() {
        ImageLoader.getInstance().displayImage(source.getCategory().iconPath, (ImageView) getView().findViewById(R.id.imgCat));
        ((TextView) getView().findViewById(R.id.txtCategory)).setText(source.getCategory().title);
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(source.getName());
        ((TextView) getView().findViewById(R.id.txtMessage)).setText(source.getText());
        ((TextView) getView().findViewById(R.id.txtPos)).setText(source.getGeoPoint().toPrettyDegreeString());
        // With at least one image the gallery is filled with caching turned off. With none it is
        // hidden, leaving no empty box of height boxH.
        if (source.getImages().length > 0) {
            ((SEMCASlideMiniGallery)getView().findViewById(R.id.imgGlr)).setCached(false);
            ((SEMCASlideMiniGallery)getView().findViewById(R.id.imgGlr)).initGallery(source.getImages(), R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
        } else {
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadThread != null)
            loadThread.interrupt();
    }

}
