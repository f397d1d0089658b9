/*
 * Hosts one profile view that fills this layout, with no scrolling, and turns hardware
 * acceleration off on the layout itself in every constructor. initView wires the tap listener,
 * adds the view at full size, merges the track segments into one list and passes it on. Markers
 * are attached only when the profile accepts the track, and the boolean result says whether it
 * did.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.releases.ReleasePage;

import java.util.List;

public class AltimProfileViewSingle extends RelativeLayout {
    private ProfileViewSingle prf = null;
    private List<MyLatLng> trackData;


    public AltimProfileViewSingle(Context context) {
        super(context);
        initLayout();
    }

    public AltimProfileViewSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public AltimProfileViewSingle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        HardwareHelper.forceDisableHwAcceleration(this);
    }

    public boolean initView(ProfileViewSingle prfView, List<ReleasePage> rpagesToMark, List<List<MyLatLng>> gLine, List<GPXParser.Waypoint> gpxWaypoints, Bitmap bmPoi, Bitmap bmPoiGpx, ProfileView.MarkerHitListener hitList) {
        prf = prfView;
        prf.setOnMarkerHit(hitList);
        // MATCH_PARENT in both directions keeps the profile inside the layout bounds, unlike the
        // scrolling host, which lets it grow wider.
        addView(prf, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        trackData = GPXParser.mergeTracks(gLine);
        // Returns false without setting markers when the track is refused.
        if (this.prf.setDataFromTrack(trackData)) {
            this.prf.setMarkerData(rpagesToMark, bmPoi, gpxWaypoints, bmPoiGpx);
            return true;
        } else
            return false;
    }

}
