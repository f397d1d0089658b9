/*
 * Adjusts the review entry form of its skeleton superclass. onCreate sets the default image-picker
 * drawable. onCreateView runs after the parent has inflated the layout, then centres the title,
 * recolours the rating bar with two colours and gives the submit button a green rounded
 * background.
 */
package it.drabevan.itineraria.lf.fragments.extras;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.fragments.extras.ReviewFormFragmentSkel;

public class ReviewFormFragment extends ReviewFormFragmentSkel {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default resources
        ic_default_image_picker = R.drawable.my_ic_add_image;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // title
        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // rating bar
        View ratingBar = rootView.findViewById(R.id.rtnBar);
        // Uses the same giallo_rating and grigio pair as the rating bars in the review list, so a
        // rating looks the same in the form and in the list.
        ViewHelper.setRatingBarColor(ratingBar, R.color.giallo_rating, R.color.grigio);

        // bottone
        rootView.findViewById(R.id.btSubmit).setBackgroundResource(R.drawable.verde_bg_rounded);

        return rootView;
    }
}
