/*
 * Holds one step of route directions: its point, two distances, a code, a short text and icon, and
 * an optional detailed text and icon. trackIdx ties the step to positions in a track; it starts
 * null, is set only through setTrackRef, and is transient, so it is lost on serialization and must
 * be set again afterwards.
 */
package it.drabevan.android.semcalib.model.contents;

import androidx.core.util.Pair;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;

public class ContentDirection implements Serializable {
    private static final long serialVersionUID = -9173752814112401230L;

    protected MyLatLng geoPoint;
    protected transient Pair<Integer, Integer> trackIdx;
    /**
     * Both distances are stored exactly as passed; the class does no unit conversion or range
     * check.
     */
    protected double distStart;
    protected double distInter;
    protected String code;
    protected String simpleText;
    protected String simpleIconPath;
    protected String detailedText;
    protected String detailedIconPath;

    public ContentDirection(MyLatLng geoPoint, double distStart, double distInter, String code, String simpleText, String simpleIconPath) {
        this.geoPoint = geoPoint;
        this.trackIdx = null;
        this.code = code;
        this.distStart = distStart;
        this.distInter = distInter;
        this.simpleText = simpleText;
        this.simpleIconPath = simpleIconPath;
    }

    public ContentDirection(MyLatLng geoPoint, double distStart, double distInter, String code, String simpleText, String simpleIconPath, String detailedText, String detailedIconPath) {
        // Chains to the short constructor, so trackIdx starts null here too, then adds the
        // detailed text and icon that the short form leaves null.
        this(geoPoint, distStart, distInter, code, simpleText, simpleIconPath);
        this.detailedText   = detailedText;
        this.detailedIconPath   = detailedIconPath;
    }

    public void setTrackRef(Pair<Integer, Integer> trackIdx) { this.trackIdx  = trackIdx; }

    public MyLatLng getGeoPoint() { return geoPoint; }
    public double getDistStart() { return distStart; }
    public double getDistInter() { return distInter; }
    public String getCode() { return code; }
    public String getSimpleText() { return simpleText; }
    public String getDetailedText() { return detailedText; }
    public String getSimpleIcon() { return simpleIconPath; }
    public String getDetailedIcon() { return detailedIconPath; }
    public Pair<Integer, Integer> getTrackIdx() { return trackIdx; }
}
