/*
 * Restyles the release pager from ReleasePagerFragmentSkel. onCreate sets the default filter
 * icons. onCreateView resizes and recolors the area and category filter buttons. Filter rows are
 * tinted by type: green for AREA, blue for ATTIVITA.
 */
package it.drabevan.itineraria.lf.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.semcalib.model.releases.ReleaseCategory;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.ReleasePagerFragmentSkel;

public class ReleasePagerFragment extends ReleasePagerFragmentSkel {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both defaults are set after super.onCreate, so they are in place before the view is
        // created.
        ic_filt_area_default = R.drawable.my_ic_filter_area;
        ic_filt_act_default = R.drawable.my_ic_filter_cat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Setting the llCats divider to null removes any divider between category views.
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);
        ((LinearLayout)view.findViewById(R.id.llCats)).setDividerDrawable(null);
        //CUSTOM ACTION BUTTONS
        ViewHelper.setViewHeight(view.findViewById(R.id.btAreaFilter), getResources().getDimensionPixelSize(R.dimen.my_bt_pager_height));
        // The area and category buttons both get the height my_bt_pager_height. They differ only
        // in background: green for area, blue for category.
        view.findViewById(R.id.btAreaFilter).setBackgroundResource(R.drawable.verde_bg_rounded);
        ViewHelper.setViewHeight(view.findViewById(R.id.btCatFilter), getResources().getDimensionPixelSize(R.dimen.my_bt_pager_height));
        view.findViewById(R.id.btCatFilter).setBackgroundResource(R.drawable.blu_bg_rounded);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity)this.getActivity(), AppConfig.AB_FONT, getString(R.string.pubbs_available));
    }

    @Override
    protected void setFilterView(View view, ViewGroup rootView, ReleaseCategory.ReleaseCatType rvType) {
        super.setFilterView(view, rootView, rvType);
        // Every filter view gets a white background after the superclass sets it up.
        view.setBackgroundResource(android.R.color.white);
    }

    @Override
    protected View getFilterRow(LayoutInflater inflater, ViewGroup parent, ReleaseCategory rc) {
        // Rows whose type is neither AREA nor ATTIVITA are returned as the superclass built them.
        View fr = super.getFilterRow(inflater, parent, rc);
        if (rc.tipo == ReleaseCategory.ReleaseCatType.AREA) {
            fr.setBackgroundResource(R.color.verde_extra_lite);
            ViewHelper.setTextColor(fr.findViewById(R.id.txtRight), R.color.verde);
            // For example, an AREA row with a null slug gets a verde_extra_lite background, verde
            // text, and an icon tinted verde with SRC_IN. A row with a slug has its color filter
            // cleared, so the icon shows its own colors.
            if (rc.slug == null) {
                ((ImageView)fr.findViewById(R.id.imgLeft)).setColorFilter(getResources().getColor(R.color.verde), PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView)fr.findViewById(R.id.imgLeft)).setColorFilter(null);
            }

        } else if (rc.tipo == ReleaseCategory.ReleaseCatType.ATTIVITA) {
            // Mirrors the AREA branch with blu colors. Here the text color is set before the
            // background, which has no effect on the result.
            ViewHelper.setTextColor(fr.findViewById(R.id.txtRight), R.color.blu);
            fr.setBackgroundResource(R.color.blu_extra_lite);
            if (rc.slug == null) {
                ((ImageView)fr.findViewById(R.id.imgLeft)).setColorFilter(getResources().getColor(R.color.blu), PorterDuff.Mode.SRC_IN);
            } else {
                ((ImageView)fr.findViewById(R.id.imgLeft)).setColorFilter(null);
            }
        }
        return fr;
    }

}
