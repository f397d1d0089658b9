/*
 * Restyles the review list of its skeleton superclass at two levels. onCreateView centres the
 * header and sets the add-review icon once for the whole screen. setItemView handles a single item
 * view: it first lets the parent fill the item with the review's data, then italicises the title
 * and recolours the rating bar.
 */
package it.drabevan.itineraria.lf.fragments.extras;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.extras.ReviewListFragmentSkel;

public class ReviewListFragment extends ReviewListFragmentSkel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // header
        TextView txtHeader = rootView.findViewById(R.id.txtHeader);
        txtHeader.setGravity(Gravity.CENTER_HORIZONTAL);

        // icona aggiungi
        ImageView imgAdd = rootView.findViewById(R.id.btAddReview);
        imgAdd.setImageResource(R.drawable.my_ic_add_review);

        return rootView;
    }

    /**
     * Assegno le viste dell'item.
     *
     * @param viewItem Vista dell'item.
     * @param item Review dalla quale prendo i dati.
     */
    @Override
    protected void setItemView(View viewItem, Object item) {
        // The parent binds the item first, so the styling below is applied to a view that already
        // holds its data.
        super.setItemView(viewItem, item);

        // titolo in italic
        View txtTitle = viewItem.findViewById(R.id.txtTitle);
        // The italic face is built from AppConfig.STD_FONT, so titles keep the app's standard font
        // family and change only their style.
        ViewHelper.setTextFont(txtTitle, Typeface.create(AppConfig.STD_FONT, Typeface.ITALIC));

        // rating bar
        View ratingBar = viewItem.findViewById(R.id.rtnBar);
        ViewHelper.setRatingBarColor(ratingBar, R.color.giallo_rating, R.color.grigio);
    }
}
