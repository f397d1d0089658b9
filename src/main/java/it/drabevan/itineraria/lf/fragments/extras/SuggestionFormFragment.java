/*
 * Turns the generic suggestion form of its skeleton superclass into a form locked to a single
 * category. onCreate sets the default drawables. onCreateView styles the submit button, map icon
 * and hints, then builds a fixed ContentCategory into selCategory and clears the category button's
 * click listener. onActivityCreated runs after onCreateView: it sets the action bar title and
 * calls setCategoryView to show the fixed category.
 */
package it.drabevan.itineraria.lf.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.extras.SuggestionFormFragmentSkel;

public class SuggestionFormFragment extends SuggestionFormFragmentSkel {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default resources
        ic_default_image_picker = R.drawable.my_ic_add_image;
        ic_default_cat_icon = R.drawable.my_ic_suggestions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // bottone di invio
        rootView.findViewById(R.id.btSubmit).setBackgroundResource(R.drawable.verde_bg_rounded);

        // icona della finestra di ricerca delle coordinate
        ImageView imgInputCoord = rootView.findViewById(R.id.imgMapInput);
        imgInputCoord.setImageResource(R.drawable.my_ic_coordinates);

        // hint
        ((EditText) rootView.findViewById(R.id.edTitle)).setHint(R.string.my_su_name_hint);
        ((EditText) rootView.findViewById(R.id.edMessage)).setHint(R.string.my_su_message_hint);

        // categoria fissa
        String slug = "fietserstip";
        String metaCategoryId = "service";
        String name = getString(R.string.my_suggestion_dialog);
        String iconPath = "drawable://" + R.drawable.my_ic_suggestions;
        String metaCategoryIconPath = null;
        selCategory = new ContentCategory(slug, metaCategoryId, name, iconPath, metaCategoryIconPath, null);
        // The icon is loaded here, before onActivityCreated calls setCategoryView to display the
        // category.
        selCategory.loadIcon(getResources());

        // disattivo il click sulla categoria
        rootView.findViewById(R.id.btCatInput).setOnClickListener(null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // titolo
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ABSHelper.setTitleWithFont(activity, AppConfig.AB_FONT, R.string.my_suggestion_dialog);

        // rendo visibile la categoria
        setCategoryView();
    }
}
