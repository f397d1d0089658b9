/*
 * Hosts a windowed profile view without markers or tap handling. initView adds it at full width
 * and content height, merges all track segments into one list and returns whether the view took
 * the data; each constructor first turns hardware acceleration off on the layout.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.util.List;

public class AltimWindowView extends RelativeLayout {
    private ProfileViewWindow prfMini = null;
    private List<MyLatLng> trackData;


    public AltimWindowView(Context context) {
        super(context);
        initLayout();
    }

    public AltimWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public AltimWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        HardwareHelper.forceDisableHwAcceleration(this);
    }

    public boolean initView(ProfileViewWindow prfView, List<List<MyLatLng>> gLine) {
        prfMini = prfView;
        LayoutParams lprof = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(prfMini, lprof);
        // Segments are merged before the view sees them, so it receives a single list of points.
        trackData = GPXParser.mergeTracks(gLine);
        return this.prfMini.setDataFromTrack(trackData);
    }


}
