/*
 * Configures the release list from ReleaseListFragmentSkel. It enables a fixed sort, colors the
 * progress bar, sets the title only when online, and supplies this app's row layout.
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
import it.drabevan.semcaskel.fragments.ReleaseListFragmentSkel;

public class ReleaseListFragment extends ReleaseListFragmentSkel {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FIXED_SORT is set after super.onCreate, so the superclass's own onCreate runs before the
        // flag is true.
        this.FIXED_SORT = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // In offline mode the title is left untouched.
        super.onActivityCreated(savedInstanceState);
        // Same title string as ReleasePagerFragment; the offline list keeps its own.
        if (!isOfflineMode()) ABSHelper.setTitleWithFont((AppCompatActivity)this.getActivity(), AppConfig.AB_FONT, getString(R.string.pubbs_available));
    }

    @Override
    protected int[] getListItemLayout() {
        // Supplies a single layout, so every row uses my_release_list_item.
        return new int[] {R.layout.my_release_list_item};
    }
}
