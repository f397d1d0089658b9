/*
 * Restyles a release cover screen built by ReleaseCoverDetailFragmentSkel. onCreate sets flags,
 * the layout and a text paint before the view exists. onCreateView then styles the content, map
 * box and child list box. onActivityCreated sets the action bar title, and setChildRow restyles
 * each child row as the superclass fills it.
 */
package it.drabevan.itineraria.lf.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.mapbox.drawables.TextedDrawable;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.ReleaseCoverDetailFragmentSkel;

public class ReleaseCoverDetailFragment extends ReleaseCoverDetailFragmentSkel {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are set after super.onCreate and before onCreateView, which runs later in
        // the fragment lifecycle.
        MAP_SHOW_TRACK_START = false;
        this.layoutR = R.layout.my_release_detail;
        // The paint is built from resources once per onCreate, with the texted_drawable_text_size
        // dimension and white text.
        this.pTexted = TextedDrawable.forgePaint(getResources(), R.dimen.texted_drawable_text_size, android.R.color.white, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from layoutR, set above, and must hold every id used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.mapProgress), R.color.progress);
        ViewHelper.setTextFont(view.findViewById(R.id.txtTitle), AppConfig.AB_FONT);
        ViewHelper.setTextColor(view.findViewById(R.id.txtText), R.color.grigioscuro);
        ViewHelper.setTextColor(view.findViewById(R.id.btReadMore), R.color.grigioscuro);

        //INIT MAP BOX
        ViewHelper.setTextFont(view.findViewById(R.id.boxMappa).findViewById(R.id.txtHeader), AppConfig.AB_FONT);
        ViewHelper.setTextColor(view.findViewById(R.id.boxMappa).findViewById(R.id.txtHeader), R.color.grigioscuro);

        //INIT LIST BOX
        ((TextView) view.findViewById(R.id.boxItems).findViewById(R.id.txtHeader)).setText(R.string.my_release_child_label);
        ViewHelper.setTextFont(view.findViewById(R.id.boxItems).findViewById(R.id.txtHeader), AppConfig.AB_FONT);
        ViewHelper.setTextColor(view.findViewById(R.id.boxItems).findViewById(R.id.txtHeader), R.color.grigioscuro);
        // The my_row_separator drawable is set as the divider between rows in llItemList.
        ViewHelper.setDividerDrawable(view.findViewById(R.id.boxItems).findViewById(R.id.llItemList), R.drawable.my_row_separator);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here because the activity is attached by this point; the cast needs an
        // AppCompatActivity.
        ABSHelper.setTitleWithFont((AppCompatActivity) this.getActivity(), AppConfig.AB_FONT, R.string.my_release_label);
    }

    @Override
    protected void setChildRow(View view, ReleasePage rp, int index) {
        // For every child row: the left image is hidden, the index is colored blue, and the right
        // text is uppercase, at most two lines, 14sp and green.
        super.setChildRow(view, rp, index);
        view.findViewById(R.id.imgLeft).setVisibility(View.GONE);
        view.setBackgroundResource(R.color.grigio_extra_lite);
        ViewHelper.setTextColor(view.findViewById(R.id.txtIdx), R.color.blu);
        ((TextView)view.findViewById(R.id.txtRight)).setAllCaps(true);
        ((TextView)view.findViewById(R.id.txtRight)).setMaxLines(2);
        ((TextView)view.findViewById(R.id.txtRight)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ViewHelper.setTextColor(view.findViewById(R.id.txtRight), R.color.verde);
    }
}
