/*
 * Restyles a page detail screen built by PageDetailFragmentSkel. Each override first lets the
 * superclass do its work, then changes the resulting views using this app's resources and the
 * AppConfig.AB_FONT font: the progress bar color, the activity title, and the font of each title
 * item.
 */
package it.drabevan.itineraria.lf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.PageDetailFragmentSkel;

import org.json.JSONObject;

public class PageDetailFragment extends PageDetailFragmentSkel {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass supplies the view, so its layout must contain an R.id.prgBar view for
        // this lookup to find.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);

        return view;
    }

    @Override
    protected void setupView() {
        super.setupView();
        // getActivity() must be an AppCompatActivity or the cast throws. The title comes from the
        // superclass's page field, so this runs after the super.setupView() call above.
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, page.getTitle());
    }

    @Override
    protected View setTitleItemView(JSONObject item, ViewGroup container, LayoutInflater inflater) {
        View view = super.setTitleItemView(item, container, inflater);
        // Runs once per title item, after the superclass has built that item's view.
        ViewHelper.setTextFont(view.findViewById(R.id.txtTitle), AppConfig.AB_FONT);
        return view;
    }
}
