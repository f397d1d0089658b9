/*
 * Hosts an elevation profile view inside a horizontal scroll container, so a profile wider than
 * the screen can be panned. The scroller is built and given hardware acceleration off in every
 * constructor, and initView later adds the profile view to it, wires the marker tap listener,
 * merges the track segments and hands them to the profile. Markers are set only when the profile
 * accepts the track, and the returned boolean reports that. getScrollLocation exposes the current
 * horizontal offset.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import it.drabevan.android.midalib.components.MyHorizontalScrollView;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.releases.ReleasePage;

import java.util.List;

public class AltimProfileView extends RelativeLayout {
    private MyHorizontalScrollView hscr = null;
    private ProfileView prf = null;
    private List<MyLatLng> trackData;


    public AltimProfileView(Context context) {
        super(context);
        initLayout();
    }

    public AltimProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public AltimProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Every constructor runs this, so the scroller exists before initView adds the profile view
     * into it.
     */
    private void initLayout() {
        hscr = new MyHorizontalScrollView(getContext());
        HardwareHelper.forceDisableHwAcceleration(hscr);
        addView(hscr, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public boolean initView(ProfileView prfView, List<ReleasePage> rpagesToMark, List<List<MyLatLng>> gLine, List<GPXParser.Waypoint> gpxWaypoints, Bitmap bmPoi, Bitmap bmPoiGpx, ProfileView.MarkerHitListener hitList) {
        prf = prfView;
        prf.setOnMarkerHit(hitList);
        // WRAP_CONTENT width lets ProfileView.onMeasure report a width derived from track length,
        // which can exceed the screen and make the scroller pan.
        hscr.addView(prf, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The merged list is kept so the track stays reachable after setup.
        trackData = GPXParser.mergeTracks(gLine);
        // Marker data must be in place before the view's first size change, because
        // ProfileView.onSizeChanged snaps the marker list onto the track.
        if (this.prf.setDataFromTrack(trackData)) {
            this.prf.setMarkerData(rpagesToMark, bmPoi, gpxWaypoints, bmPoiGpx);
            return true;
        } else
            return false;
    }

    /**
     * Horizontal scroll offset of the container in pixels, 0 when scrolled fully left.
     */
    public int getScrollLocation() {
        return hscr.getScrollX();
    }

}
