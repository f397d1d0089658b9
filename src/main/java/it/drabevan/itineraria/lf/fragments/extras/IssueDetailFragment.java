/*
 * Restyles the issue detail screen built by its skeleton superclass: once the parent has inflated
 * the layout, it recolours the indeterminate progress bar with rosso_track and hides the position
 * icon.
 */
package it.drabevan.itineraria.lf.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.fragments.extras.IssueDetailFragmentSkel;

public class IssueDetailFragment extends IssueDetailFragmentSkel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must inflate first, because both lookups below expect rootView to already
        // hold these ids.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // progress bar
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), R.color.rosso_track);

        // icona
        rootView.findViewById(R.id.imgPos).setVisibility(View.GONE);

        return rootView;
    }
}
