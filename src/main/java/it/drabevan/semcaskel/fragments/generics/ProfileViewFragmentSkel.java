/*
 * Draws an altitude profile of a route, with its pages marked along it, on one of two profile
 * views chosen by the "single_page" argument. onCreate reads the route ("iti") and the page list
 * ("pois") from the arguments and goes back if either is missing. onActivityCreated sets the title
 * and calls initProfile. initProfile loads track points and waypoints on a background thread, then
 * on the UI thread hands them to the visible view together with the marker bitmaps and the hit
 * listener. Subclasses supply the ProfileView or ProfileViewSingle the chart uses, and onPause
 * keeps the multi-page view's scroll location in profilePos.
 */
package it.drabevan.semcaskel.fragments.generics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.mapbox.drawables.PointDrawable;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.SinglePageActivity;
import it.drabevan.semcaskel.components.profile.AltimProfileView;
import it.drabevan.semcaskel.components.profile.AltimProfileViewSingle;
import it.drabevan.semcaskel.components.profile.ProfileView;
import it.drabevan.semcaskel.components.profile.ProfileViewSingle;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.List;

public abstract class ProfileViewFragmentSkel extends Fragment {

    /**
     * Filled in onCreate from the arguments; both this and children must be non-null before the
     * profile is drawn.
     */
    protected Route content;
    protected List<ReleasePage> children;
    /**
     * Assigned only in the multi-page branch of initProfile, so it stays null in single-page mode
     * and onPause then stores nothing.
     */
    protected AltimProfileView profileV =null;
    /**
     * Holds -1 until onPause stores a scroll location.
     */
    protected int profilePos = -1;
    private Thread loadThread;

    //callback for profile marker hits: opens the hit page
    protected ProfileView.MarkerHitListener profileHitListener = item -> {
            // A hit can arrive after the fragment is detached, and without an activity there is
            // nothing to start the page from.
            if (getActivity()==null)
                return;
            // Only ReleasePage items open a page; hits on any other item type do nothing.
            if(item instanceof ReleasePage)
                getActivity().startActivity(SinglePageActivity.forgeBundle(getActivity(), item, getCached()));

    };

    protected boolean getCached(){
        // No default is given, so a missing "cached" key reads as false, which is the Bundle
        // default.
        return getArguments().getBoolean("cached");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            content= (Route) getArguments().getSerializable("iti");
            children= (List<ReleasePage>) getArguments().getSerializable("pois");
        }
        // If the arguments are absent, or either key is missing or null, the screen goes back
        // instead of drawing.
        if (content==null || children==null){
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.profile_fragment, container, false);
        // The layout holds both views and exactly one is made visible; initProfile picks the same
        // view by the same flag.
        res.findViewById(R.id.altimProfile).setVisibility(getArguments().getBoolean("single_page", false)?View.GONE : View.VISIBLE);
        res.findViewById(R.id.altimProfileSingle).setVisibility(getArguments().getBoolean("single_page", false)?View.VISIBLE : View.GONE);

        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.route_profile));
        // A screen backing out in onCreate has no profile to draw.
        if (content!=null && children!=null)
            initProfile();
    }


    protected void initProfile(){
        new Thread(() -> {
            //load track points and waypoints (blocking)
            final List miscPoints = content.getTrackPoints(getActivity(), getCached());
            final List wpPoints = content.getWaypoints(getActivity(), getCached());
            // The fragment may have detached during the loads; in that case no UI work is posted.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(() -> {
                // Checked again on the UI thread because the view can be destroyed between posting
                // the task and running it.
                if (getView() == null)
                    return;
                if( getArguments().getBoolean("single_page", false) ){
                    AltimProfileViewSingle apv = getView().findViewById(R.id.altimProfileSingle);
                    if (apv != null)
                        apv.initView(getProfileViewSingle(getActivity()), children, miscPoints, wpPoints, getMarkerBitmapMarker(), getWaypointBitmapMarker(), profileHitListener);
                }else{
                    profileV = getView().findViewById(R.id.altimProfile);
                    if (profileV != null)
                        profileV.initView(getProfileView(getActivity()), children, miscPoints, wpPoints, getMarkerBitmapMarker(), getWaypointBitmapMarker(), profileHitListener);
                }
            });
        }).start();
    }

    protected abstract ProfileView getProfileView(Context ctx);

    protected abstract ProfileViewSingle getProfileViewSingle(Context ctx);

    protected Bitmap getMarkerBitmapMarker(){
        try{
            // The cast fails if the resource is not a bitmap drawable; any exception yields a null
            // marker bitmap.
            return ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_generic_poi)).getBitmap();
        }catch (Exception ex){
            return null;
        }
    }

    protected Bitmap getWaypointBitmapMarker(){
        // The waypoint marker is drawn using the map_point_marker dimension and black.
        return PointDrawable.getPointMarkerBitmap(getResources(), R.dimen.map_point_marker, android.R.color.black);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        // Only the multi-page view has its scroll location saved.
        if ( profileV!=null )
            profilePos = profileV.getScrollLocation();
    }
}
