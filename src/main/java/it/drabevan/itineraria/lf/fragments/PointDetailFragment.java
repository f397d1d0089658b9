/*
 * Restyles a point detail screen built by PointDetailFragmentSkel. onCreate swaps in this app's
 * layout. onCreateView then recolors, re-fonts and re-icons the views the superclass produced. The
 * review hooks style the add-review button and each review row. setContacts shows the contacts box
 * when the content has a geo value.
 */
package it.drabevan.itineraria.lf.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.PointDetailFragmentSkel;

public class PointDetailFragment extends PointDetailFragmentSkel {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so layoutR is already set when the view is built. The
        // layout must contain every id looked up below, or findViewById returns null and the
        // following calls throw.
        layoutR = R.layout.my_point_detail;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.mapProgress), R.color.progress);
        ViewHelper.setTextFont(view.findViewById(R.id.txtTitle), AppConfig.AB_FONT);
        // The lookups go through boxContatti so that txtHeader, vSeparator and the buttons resolve
        // inside that box, even when the same ids appear in other boxes.
        view.findViewById(R.id.boxContatti).findViewById(R.id.txtHeader).setVisibility(View.GONE);
        view.findViewById(R.id.boxContatti).findViewById(R.id.vSeparator).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.boxContatti).findViewById(R.id.btNavigate)).setImageResource(R.drawable.my_ic_pin);
        ((ImageView)view.findViewById(R.id.boxContatti).findViewById(R.id.btPhone)).setImageResource(R.drawable.my_ic_phone);
        ((ImageView)view.findViewById(R.id.boxContatti).findViewById(R.id.btWeb)).setImageResource(R.drawable.my_ic_web);


        return view;
    }

    @Override
    protected void initReviews() {
        // getView() is only non-null once onCreateView has returned, so this hook must not run
        // earlier.
        super.initReviews();


        ((ImageView) getView().findViewById(R.id.btAddReview)).setImageResource(R.drawable.my_ic_add_review);
    }

    @Override
    protected View initReviewItem(ViewGroup container, ContentReview rv) {
        View v = super.initReviewItem(container, rv);
        // The italic typeface is derived from AppConfig.STD_FONT on each call. The rating bar
        // receives two colors, giallo_rating and grigio.
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), Typeface.create(AppConfig.STD_FONT, Typeface.ITALIC));
        ViewHelper.setTextColor(v.findViewById(R.id.btReadMore), R.color.verde);
        ViewHelper.setRatingBarColor(v.findViewById(R.id.rtnBar), R.color.giallo_rating, R.color.grigio);
        return v;
    }

    @Override
    protected void setContacts() {
        super.setContacts();
        // When getGeo() is null, the visibility of the navigate button and the box stays as
        // super.setContacts left it. Otherwise both are forced visible.
        if (content.getGeo() != null) {
            getView().findViewById(R.id.btNavigate).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.boxContatti).setVisibility(View.VISIBLE);
        }
    }

}
