/*
 * A form for sending a new content suggestion: a category chosen from a downloaded list, a title,
 * a message, a map position and up to three photos. Categories for the "macroType" argument are
 * fetched on a worker thread, and an empty or failed result closes the form with an error toast.
 * The position is kept in MapInputFragmentSkel's static selectedLocation, which this form clears,
 * may fill from the last known location, reads on every resume and sends. Each photo slot keeps
 * its Bitmap in the view tag, and the tags are turned into JPEG bytes only when the form is sent.
 * Sending first checks the fields in order, then posts on a worker thread behind a progress
 * dialog.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ImageHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.PopupSnippets;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.ArrayList;
import java.util.List;

public class SuggestionFormFragmentSkel extends Fragment {
    /**
     * Filled by the worker thread in onActivityCreated and read by the category popup. It stays
     * null until that load finishes.
     */
    protected List<ContentCategory> categories;
    /**
     * Null until the user picks from the popup, and checkData refuses to send while it is null.
     */
    protected ContentCategory selCategory;
    protected int ic_default_cat_icon = R.drawable.ic_add_suggestion;
    protected int ic_default_image_picker = R.drawable.ic_plus;
    /**
     * A value of 0 means no background is set on or removed from the category icon. Any other
     * value is used as a drawable resource for it.
     */
    protected int popup_icon_bg = 0;

    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btSubmit) {
                // Only a form that passes checkData is sent. A failing check has already shown its
                // own toast.
                if (checkData())
                    submitSuggestion();
            } else if (v.getId() == R.id.btMapInput) {
                FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), App.navigation.getMapInputFragment());
            } else if (v.getId() == R.id.btCatInput) {
                // The picked payload is cast to ContentCategory, so the adapter's items must be
                // the entries of categories.
                PopupSnippets.displayPopupSelector(getActivity(), PopupSnippets.getContentCategoriesAdapter(getActivity(), categories, popup_icon_bg), payload -> {
                    selCategory = (ContentCategory) payload;
                    setCategoryView();
                });
            } else if (v.getId() == R.id.imgForm1 || v.getId() == R.id.imgForm2 || v.getId() == R.id.imgForm3) {
                // The tag doubles as the slot's state: a tap on a filled slot empties it, and a
                // tap on an empty one asks the activity for an image and stores the returned
                // Bitmap there.
                if (v.getTag() != null) {
                    v.setTag(null);
                    loadImageOnView(v);
                } else {
                    ((MainActivity) getActivity()).startImageRequest(image -> {
                        v.setTag(image);
                        loadImageOnView(v);
                    });
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance. The location is cleared here, overwriting any
        // earlier pick, and seeded from the last known position when that arrives, unless a pick
        // came first. A pick made in the map input fragment survives returning via the back stack.
        selCategory = null;
        MapInputFragmentSkel.selectedLocation = null;
        LocationEngineHelpers.getLastLocationAsync(requireContext(), location -> {
            if (location != null && MapInputFragmentSkel.selectedLocation == null) {
                MapInputFragmentSkel.selectedLocation = new MyLatLng(location);
                if (getView() != null) setMapInputView();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestion_form_fragment, container, false);

        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // Every slot starts with the picker icon and no tag, so it counts as empty when images are
        // extracted.
        int[] imgIds = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
        for (int id : imgIds) {
            v.findViewById(id).setOnClickListener(clickListener);
            ((ImageView) v.findViewById(id)).setImageResource(ic_default_image_picker);
        }

        int[] btIds = {R.id.btCatInput, R.id.btMapInput, R.id.btSubmit};
        for (int id : btIds)
            v.findViewById(id).setOnClickListener(clickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, R.string.new_suggestion_title);

        getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // Categories are fetched again each time the view is created, so a rebuilt view loads a
        // fresh list.
        new Thread(() -> {
            categories = SEMCAInterface.getContentCategories(getActivity(), getArguments().getString("macroType"), false, true);
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    // The view may have been destroyed since the check above.
                    if (getView() == null) return;
                    if (categories != null && categories.size() > 0) {
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                        setupView();
                    } else {
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                        // A null or empty list leaves nothing to choose from, so the form is
                        // closed instead of shown.
                        getActivity().onBackPressed();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupView();
    }

    protected void setupView() {
        setCategoryView();
        setMapInputView();
    }

    /**
     * Shows the placeholder icon and text while no category is chosen.
     */
    protected void setCategoryView() {
        if (selCategory != null) {
            ImageLoader.getInstance().displayImage(selCategory.iconPath, (ImageView) getView().findViewById(R.id.imgCatInput));
            ((TextView) getView().findViewById(R.id.txtCatInput)).setText(selCategory.title);
            if (popup_icon_bg != 0)
                getView().findViewById(R.id.imgCatInput).setBackgroundResource(popup_icon_bg);
        } else {
            ((ImageView) getView().findViewById(R.id.imgCatInput)).setImageResource(ic_default_cat_icon);
            ((TextView) getView().findViewById(R.id.txtCatInput)).setText(R.string.category_selection_placeholder);
            if (popup_icon_bg != 0)
                getView().findViewById(R.id.imgCatInput).setBackground(null);
        }
    }

    /**
     * Reads the shared static location, so it reflects a pick made in the map input fragment as
     * well as the value seeded in onCreate.
     */
    protected void setMapInputView() {
        if (MapInputFragmentSkel.selectedLocation != null) {
            ((TextView) getView().findViewById(R.id.txtMapInput)).setText(MapInputFragmentSkel.selectedLocation.toPrettyDegreeString());
        } else {
            ((TextView) getView().findViewById(R.id.txtMapInput)).setText(R.string.position_selection_prompt);
        }
    }

    /**
     * A slot with a Bitmap tag shows it cropped to fill. An empty slot goes back to the picker
     * icon, drawn whole inside the bounds.
     */
    protected void loadImageOnView(View view) {
        if (view.getTag() != null) {
            ((ImageView) view).setImageBitmap((Bitmap) view.getTag());
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ((ImageView) view).setImageResource(ic_default_image_picker);
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Checks category, title, position, then message, and stops at the first failure so only one
     * toast is shown. Photos are optional.
     */
    protected boolean checkData() {
        if (selCategory == null) {
            Toast.makeText(getActivity(), R.string.dv_category_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ViewHelper.getEditableText(getView().findViewById(R.id.edTitle)).isEmpty()) {
            Toast.makeText(getActivity(), R.string.dv_title_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (MapInputFragmentSkel.selectedLocation == null) {
            Toast.makeText(getActivity(), R.string.dv_gps_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)).isEmpty()) {
            Toast.makeText(getActivity(), R.string.dv_message_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Only filled slots are encoded, in slot order. For example, with slots 1 and 3 filled the
     * result holds two arrays, slot 1's image first. With no photos it is an empty array.
     */
    protected byte[][] extractImages() {
        List<byte[]> images = new ArrayList<>();
        int[] viewIds = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
        for (int id : viewIds)
            if (getView().findViewById(id).getTag() != null)
                images.add(ImageHelper.bitmapToJPEG((Bitmap) getView().findViewById(id).getTag()));
        return images.toArray(new byte[0][]);
    }

    protected void submitSuggestion() {
        // All form values and JPEG bytes are gathered on the UI thread before the worker thread
        // starts, so the thread never reads views.
        ContentSuggestion item = new ContentSuggestion(selCategory.slug, selCategory.macroType, ViewHelper.getEditableText(getView().findViewById(R.id.edTitle)), ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)), MapInputFragmentSkel.selectedLocation, extractImages());
        AlertDialog progress = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        new Thread(() -> {
            String errorCode = SEMCAInterface.postContentSuggestion(item, SEMCAUser.getUserProfile());
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    progress.dismiss();
                    // The fragment may have been detached since the check above.
                    if (getActivity() == null) return;
                    // An empty code means success and closes the form. A null or non-empty code is
                    // shown as a communication error and keeps the form open for another try.
                    if (errorCode != null && errorCode.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.suggestion_ins_done, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

}
