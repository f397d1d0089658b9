/*
 * Customises the issue report form of its skeleton superclass in two lifecycle steps. onCreate
 * swaps in the app's own default drawables for the image picker and the category icon.
 * onCreateView then works on the layout the parent inflated: it centres the title, gives submit a
 * green rounded background and sets the coordinates icon on the map input.
 */
package it.drabevan.itineraria.lf.fragments.extras;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.fragments.extras.IssueFormFragmentSkel;

public class IssueFormFragment extends IssueFormFragmentSkel {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The defaults are assigned right after super.onCreate, so they are already set when
        // onCreateView is later called on this fragment.
        super.onCreate(savedInstanceState);

        // default resources
        ic_default_image_picker = R.drawable.my_ic_add_image;
        ic_default_cat_icon = R.drawable.my_ic_issues;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // titolo
        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // submit
        rootView.findViewById(R.id.btSubmit).setBackgroundResource(R.drawable.verde_bg_rounded);

        // map text input icon
        ImageView imgMapTextInput = rootView.findViewById(R.id.imgMapInput);
        imgMapTextInput.setImageResource(R.drawable.my_ic_coordinates);

        return rootView;
    }
}
