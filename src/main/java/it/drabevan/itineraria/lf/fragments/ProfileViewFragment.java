/*
 * Supplies the profile components and the waypoint marker bitmap for ProfileViewFragmentSkel.
 * These factory hooks return this app's InstanceProfileView, and no single-profile view.
 */
package it.drabevan.itineraria.lf.fragments;

import android.content.Context;
import android.graphics.Bitmap;

import it.drabevan.android.midalib.mapbox.drawables.PointDrawable;
import it.drabevan.itineraria.lf.R;
import it.drabevan.itineraria.lf.components.InstanceProfileView;
import it.drabevan.semcaskel.components.profile.ProfileView;
import it.drabevan.semcaskel.components.profile.ProfileViewSingle;
import it.drabevan.semcaskel.fragments.generics.ProfileViewFragmentSkel;

public class ProfileViewFragment extends ProfileViewFragmentSkel {


    @Override
    protected ProfileView getProfileView(Context ctx) {
        return new InstanceProfileView(ctx);
    }

    @Override
    protected Bitmap getWaypointBitmapMarker() {
        // The marker is sized by R.dimen.map_point_marker and drawn with the platform's black
        // color.
        return PointDrawable.getPointMarkerBitmap(this.getResources(), R.dimen.map_point_marker, android.R.color.black);

    }

    @Override
    protected ProfileViewSingle getProfileViewSingle(Context ctx) {
        // This hook returns no ProfileViewSingle.
        return null;
    }
}
