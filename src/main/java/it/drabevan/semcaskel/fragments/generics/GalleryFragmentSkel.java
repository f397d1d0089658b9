/*
 * Shows a sliding image gallery with a caption box under it; the images, their captions and the
 * caching flag all come from the fragment arguments. onCreateView inflates the layout, hides the
 * caption box and attaches the listener to the gallery. onViewCreated then sets the action bar
 * title and starts the gallery with the "images" and "dids" arrays. Each image change calls the
 * listener, which shows the box with the image's tag as text when that tag is a String and hides
 * the box otherwise.
 */
package it.drabevan.semcaskel.fragments.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public class GalleryFragmentSkel extends Fragment {

    /**
     * One listener instance serves the gallery for its whole life, and it calls getView() on every
     * callback, so callbacks are expected only while the view exists; image clicks are ignored.
     */
    protected SlideMiniGallery.GalleryListener listener = new SlideMiniGallery.GalleryListener() {
        @Override
        public void onImageClick(Object tag) {
        }

        @Override
        public void onImageChanged(Object tag) {
            // The instanceof test alone already rejects null. Example: the tag "Bridge at dusk"
            // shows that text in the box, while a null or non-String tag hides the box.
            if(tag!=null && tag instanceof String){
                ((TextView)getView().findViewById(R.id.boxDidascalia).findViewById(R.id.txtText)).setText(tag.toString());
                getView().findViewById(R.id.boxDidascalia).setVisibility(View.VISIBLE);
            }else{
                getView().findViewById(R.id.boxDidascalia).setVisibility(View.GONE);
            }
        }
    };

    public GalleryFragmentSkel() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.gallery_fragment, container, false);
        // Stays hidden until the first onImageChanged call supplies a String caption.
        res.findViewById(R.id.boxDidascalia).setVisibility(View.GONE);
        ((TextView)res.findViewById(R.id.txtText)).setTypeface(AppConfig.STD_FONT);
        ((SEMCASlideMiniGallery)res.findViewById(R.id.imgGlr)).setGalleryListener(listener);
        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.gallery_title));
        SEMCASlideMiniGallery gallery = getView().findViewById(R.id.imgGlr);
        // A missing "cached" key falls back to false, but getArguments() itself must be non-null,
        // so the fragment needs an arguments Bundle.
        gallery.setCached(getArguments().getBoolean("cached", false) );
        // The two drawables are passed as the on and off indicator images.
        gallery.initGallery(getArguments().getStringArray("images"), getArguments().getStringArray("dids"), R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
    }
}
