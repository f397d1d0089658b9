/*
 * Collects a new issue report for the "source" argument and posts it to the server; only a
 * RouteLite source supplies a title and an id. The user picks a category from a list fetched on a
 * background thread, a position through the map input screen, a message and up to three photos.
 * The position lives in MapInputFragmentSkel's static selectedLocation, which onCreate resets and
 * then seeds from the last known device location. Each photo slot keeps its bitmap in its view's
 * tag. On submit, checkData validates the fields in a fixed order, and submitIssue sends a
 * ContentIssue on a worker thread and goes back on success.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.IssueCategory;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.PopupSnippets;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.ArrayList;
import java.util.List;

public class IssueFormFragmentSkel extends Fragment {

    /**
     * Any serializable argument is accepted. Non-route values give the title "---" and a null
     * source id.
     */
    protected Object source;
    protected List<IssueCategory> categories;
    /**
     * Stays null until a category is chosen in the popup, and checkData rejects the form while it
     * is null.
     */
    protected IssueCategory selCategory;

    /**
     * Drawables shown for an unselected category and for an empty photo slot. They are protected
     * and non-final, so a subclass can assign others before the views are built.
     */
    protected int ic_default_cat_icon = R.drawable.ic_add_issue, ic_default_image_picker = R.drawable.ic_plus;

    protected String getSourceTitle() {
        return source instanceof RouteLite ? ((RouteLite) source).getTitle() : "---";
    }

    protected String getSourceId() {
        // For non-route sources the issue is submitted with a null source id.
        return source instanceof RouteLite ? ((RouteLite) source).getId() : null;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = requireArguments().getSerializable("source");
        selCategory = null;
        // Clears a location left over from an earlier form before the async lookup starts, so a
        // stale static value is not reused.
        MapInputFragmentSkel.selectedLocation = null;
        // The last known location is applied only if no position was chosen in the meantime, so a
        // late lookup result never overwrites a point picked on the map. The label is refreshed
        // only when the view exists; otherwise setupView shows the value later.
        LocationEngineHelpers.getLastLocationAsync(requireContext(), location -> {
            if (location != null && MapInputFragmentSkel.selectedLocation == null) {
                MapInputFragmentSkel.selectedLocation = new MyLatLng(location);
                if (getView() != null) setMapInputView();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.issue_form_fragment, container, false);
        ViewHelper.setTextFont(myView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ViewHelper.setProgressIndeterminateColor(myView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        // Each photo slot starts with the picker drawable and no tag, and no tag means the slot is
        // empty.
        int[] imgViews = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
        for (int id : imgViews) {
            myView.findViewById(id).setOnClickListener(clickListener);
            ((ImageView) myView.findViewById(id)).setImageResource(ic_default_image_picker);
        }
        int[] buttons = {R.id.btCatInput, R.id.btMapInput, R.id.btSubmit};
        for (int id : buttons)
            myView.findViewById(id).setOnClickListener(clickListener);
        return myView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, R.string.new_issue_title);
        // The form stays hidden until the categories arrive, so the category button can never open
        // a popup without a list.
        getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // Categories are fetched off the UI thread. A null or empty result shows a communication
        // error and leaves the screen through back, so the form is never shown without categories.
        new Thread(() -> {
            categories = SEMCAInterface.getIssueCategories(getActivity());
            // If the fragment lost its activity or view during the fetch, the result is dropped
            // and nothing is updated.
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    if (categories != null && !categories.isEmpty()) {
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                        setupView();
                    } else {
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs each time the screen returns to the front, so a position picked on the map
        // screen appears in the label. It reads only the source, selCategory and selectedLocation,
        // never categories, so it does not depend on the fetch having finished.
        setupView();
    }

    protected void setupView() {
        ((TextView) requireView().findViewById(R.id.txtTitle)).setText(getSourceTitle());
        setCategoryView();
        setMapInputView();
    }

    protected void setCategoryView() {
        if (selCategory != null) {
            ImageLoader.getInstance().displayImage(selCategory.iconPath, (ImageView) getView().findViewById(R.id.imgCatInput));
            ((TextView) getView().findViewById(R.id.txtCatInput)).setText(selCategory.title);
        } else {
            ((ImageView) getView().findViewById(R.id.imgCatInput)).setImageResource(ic_default_cat_icon);
            ((TextView) getView().findViewById(R.id.txtCatInput)).setText(R.string.category_selection_placeholder);
        }
    }

    protected void setMapInputView() {
        // Shows the shared location in degrees, or a prompt when none is set.
        if (MapInputFragmentSkel.selectedLocation != null)
            ((TextView) getView().findViewById(R.id.txtMapInput)).setText(MapInputFragmentSkel.selectedLocation.toPrettyDegreeString());
        else
            ((TextView) getView().findViewById(R.id.txtMapInput)).setText(R.string.position_selection_prompt);
    }

    /**
     * One listener serves all buttons and photo slots, dispatched by view id.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.btSubmit) {
                if (checkData())
                    submitIssue();
            } else if (v.getId() == R.id.btCatInput) {
                // Choosing an entry stores the payload as the selected IssueCategory and refreshes
                // only the category row.
                PopupSnippets.displayPopupSelector(getActivity(), PopupSnippets.getIssueCategoriesAdapter(getActivity(), categories), new PopupSnippets.PopupSelectorCallback() {
                    public void onSelected(Object payload) {
                        selCategory = (IssueCategory) payload;
                        setCategoryView();
                    }
                });
            } else if (v.getId() == R.id.btMapInput)
                FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), App.navigation.getMapInputFragment());
            else if (v.getId() == R.id.imgForm1 || v.getId() == R.id.imgForm2 || v.getId() == R.id.imgForm3) {
                // Tapping a filled slot empties it. Tapping an empty slot asks the host for a
                // picture and stores the returned bitmap in the tag, and the cast requires the
                // host activity to be MainActivity.
                if (v.getTag() != null) {
                    v.setTag(null);
                    loadImageOnView(v);
                } else {
                    ((MainActivity) getActivity()).startImageRequest(new MainActivity.ImageRequestListener() {
                        public void onResult(Bitmap bitmap) {
                            v.setTag(bitmap);
                            loadImageOnView(v);
                        }
                    });
                }
            }
        }
    };

    /**
     * Renders a slot from its tag: a bitmap fills the slot cropped, and no tag restores the picker
     * icon centred inside.
     */
    protected void loadImageOnView(View v) {
        if (v.getTag() != null) {
            ((ImageView) v).setImageBitmap((Bitmap) v.getTag());
            ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ((ImageView) v).setImageResource(ic_default_image_picker);
            ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Checks the category, then the location, then for a non-empty message, and stops at the first
     * gap with its own toast. Photos are optional.
     */
    protected boolean checkData() {
        if (selCategory == null) {
            Toast.makeText(getActivity(), R.string.dv_category_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        } else if (MapInputFragmentSkel.selectedLocation == null) {
            Toast.makeText(getActivity(), R.string.dv_gps_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        } else if (ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)).isEmpty()) {
            Toast.makeText(getActivity(), R.string.dv_message_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else return true;
    }

    /**
     * Encodes each filled slot to JPEG in slot order, skipping empty ones. With slots 1 and 3
     * filled this gives two entries, slot 1's first; with none filled it gives an empty array.
     */
    protected byte[][] extractImages() {
        List<byte[]> images = new ArrayList<>();
        int[] vids = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
        for (int vid : vids)
            if (requireView().findViewById(vid).getTag() != null)
                images.add(ImageHelper.bitmapToJPEG((Bitmap) requireView().findViewById(vid).getTag()));
        return images.toArray(new byte[0][]);
    }

    protected void submitIssue() {
        // Built on the UI thread before the worker starts, so the worker never reads views.
        ContentIssue issue = new ContentIssue(
                selCategory.slug, getSourceId(),
                ViewHelper.getEditableText(requireView().findViewById(R.id.edMessage)),
                MapInputFragmentSkel.selectedLocation, extractImages()
        );
        // Dismissed on the UI thread when the post returns, but only if the fragment still has an
        // activity and a view by then.
        AlertDialog progressDialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        new Thread(() -> {
            String response = SEMCAInterface.postContentIssue(issue, SEMCAUser.getUserProfile());
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    // Only a non-null, empty response counts as success. A null response or any
                    // text shows the communication error and keeps the form with its data.
                    if (response != null && response.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.issue_ins_done, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    } else
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
}
