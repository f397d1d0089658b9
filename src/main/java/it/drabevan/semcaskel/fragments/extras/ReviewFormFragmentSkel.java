/*
 * Collects a star rating and a message as a review of the "source" argument, which is either a
 * PointLite or a Release, and posts it on a worker thread. Points also take up to three optional
 * photos, held as bitmaps in each slot view's tag. For releases the photo box is hidden and no
 * images are sent. checkData requires a non-zero rating and a message, then submitReview builds
 * the matching review type and handles the server reply.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ImageHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.ArrayList;
import java.util.List;

public class ReviewFormFragmentSkel extends Fragment {

    /**
     * Only PointLite and Release change behaviour. Any other type leaves the title unset and the
     * photo slots inactive, and submitReview does nothing for it.
     */
    protected Object source;
    protected int ic_default_image_picker = R.drawable.ic_plus;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getArguments().getSerializable("source");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.review_form_fragment, container, false);
        if (source instanceof PointLite)
            ((TextView) myView.findViewById(R.id.txtTitle)).setText(((PointLite) source).getTitle());
        else if (source instanceof Release)
            ((TextView) myView.findViewById(R.id.txtTitle)).setText(((Release) source).getTitle());
        // Photo slots are wired only for points, while releases hide the whole box. This is why
        // extractImages runs only on the point path.
        if (source instanceof PointLite) {
            int[] imgViews = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
            for (int id : imgViews) {
                myView.findViewById(id).setOnClickListener(clickListener);
                ((ImageView) myView.findViewById(id)).setImageResource(ic_default_image_picker);
            }
        } else if (source instanceof Release)
            myView.findViewById(R.id.boxImgForm).setVisibility(View.GONE);
        int[] buttons = {R.id.btSubmit};
        for (int id : buttons)
            myView.findViewById(id).setOnClickListener(clickListener);
        return myView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, R.string.new_review_title);
    }

    /**
     * The lambda is created with the fragment, before any view exists, and reads getActivity only
     * when clicked. A filled slot is cleared on tap, and an empty one asks the MainActivity host
     * for a bitmap to store in its tag.
     */
    protected View.OnClickListener clickListener = (v) -> {
        if (v.getId() == R.id.btSubmit) {
            if (checkData())
                submitReview();
        } else if (v.getId() == R.id.imgForm1 || v.getId() == R.id.imgForm2 || v.getId() == R.id.imgForm3) {
            if (v.getTag() != null) {
                v.setTag(null);
                loadImageOnView(v);
            } else {
                ((MainActivity) getActivity()).startImageRequest((bitmap) -> {
                    v.setTag(bitmap);
                    loadImageOnView(v);
                });
            }
        }
    };

    /**
     * A tagged bitmap fills the slot cropped. An empty tag restores the picker icon centred
     * inside.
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

    protected boolean checkData() {
        // A rating of zero means the bar was never set, so the rating is checked before the
        // message and each failure shows its own toast.
        if (((RatingBar) getView().findViewById(R.id.rtnBar)).getRating() == 0) {
            Toast.makeText(getActivity(), R.string.dv_rating_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        } else if (ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)).isEmpty()) {
            Toast.makeText(getActivity(), R.string.dv_message_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else return true;
    }

    /**
     * JPEG-encodes the tagged bitmaps in slot order, skipping empty slots, and returns an empty
     * array when none is filled.
     */
    protected byte[][] extractImages() {
        List<byte[]> images = new ArrayList<>();
        int[] vids = {R.id.imgForm1, R.id.imgForm2, R.id.imgForm3};
        for (int vid : vids)
            if (getView().findViewById(vid).getTag() != null)
                images.add(ImageHelper.bitmapToJPEG((Bitmap) getView().findViewById(vid).getTag()));
        return images.toArray(new byte[0][]);
    }

    protected void submitReview() {
        if (source instanceof PointLite) {
            // A point review carries the message, rating, point id and photos. It is built on the
            // UI thread before the worker reads nothing but it.
            ContentReview review = new ContentReview(
                    ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)),
                    ViewHelper.getRating(getView().findViewById(R.id.rtnBar)),
                    ((PointLite) source).getId(), extractImages()
            );
            AlertDialog progressDialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
            new Thread(() -> {
                String response = SEMCAInterface.postContentReview(review, SEMCAUser.getUserProfile());
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // An empty response means success: the screen goes back and a confirmation
                        // shows. "KO-DUPLICATE" reports an existing review and keeps the form, and
                        // null shows a communication error.
                        if (response != null) {
                            if (response.isEmpty()) {
                                getActivity().onBackPressed();
                                Toast.makeText(getActivity(), R.string.review_ins_done, Toast.LENGTH_LONG).show();
                            } else if ("KO-DUPLICATE".equals(response))
                                Toast.makeText(getActivity(), R.string.review_ins_duplicate, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        } else if (source instanceof Release) {
            // Release reviews are built from the message, rating and release id only, with no
            // images.
            ReleaseReview review = new ReleaseReview(
                    ViewHelper.getEditableText(getView().findViewById(R.id.edMessage)),
                    ViewHelper.getRating(getView().findViewById(R.id.rtnBar)),
                    ((Release) source).getId()
            );
            AlertDialog progressDialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
            new Thread(() -> {
                // The reply is handled as for points, and only while the fragment still has an
                // activity and a view.
                String response = SEMCAInterface.postReleaseReview(review, SEMCAUser.getUserProfile());
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (response != null) {
                            if (response.isEmpty()) {
                                getActivity().onBackPressed();
                                Toast.makeText(getActivity(), R.string.review_ins_done, Toast.LENGTH_LONG).show();
                            } else if ("KO-DUPLICATE".equals(response))
                                Toast.makeText(getActivity(), R.string.review_ins_duplicate, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        }
    }
}
