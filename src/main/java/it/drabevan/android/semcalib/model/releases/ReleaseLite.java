/*
 * Keeps a release summary: id, title, position, images, highlight and lock flags, privacy type,
 * distance, and the itiCount and poiCount values. It is built either from a full Release, copying
 * only id and title, or from explicit values; thumbnail, cover track, distance and counts are
 * filled in afterwards through setters and read back with fallbacks.
 */
package it.drabevan.android.semcalib.model.releases;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;

public class ReleaseLite implements Serializable {
    protected static final long serialVersionUID = -2565880596276242070L;

    protected String idRelease, title;
    protected MyLatLng gp;
    protected String thumbImage, coverImage, coverTrack;
    protected boolean isHighlight, isLocked;
    /**
     * -1.0 marks an unknown distance; getDistance turns it into an empty string.
     */
    protected double distance = -1.0;
    protected int itiCount = 0, poiCount = 0;

    protected String privacyType;

    /**
     * Copies only id and title, leaving position, images and privacy type null and isLocked false.
     */
    public ReleaseLite(Release rel) {
        this.isHighlight = false;
        this.idRelease = rel.idRelease;
        this.title = rel.title;
    }

    public ReleaseLite(String idRelease, String title, MyLatLng gp,
                       String coverImage, boolean isHighlight, boolean isLocked, String privacyType) {
        this.idRelease = idRelease;
        this.gp = gp;
        this.coverImage = coverImage;
        this.title = title;
        this.isHighlight = isHighlight;
        this.isLocked = isLocked;

        this.privacyType = privacyType;
    }

    public void setThumbImage(String thumbImage) { this.thumbImage = thumbImage; }
    public void setCoverTrack(String coverTrack) { this.coverTrack = coverTrack; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setMetaCounts(int itiCount, int poiCount) { this.itiCount = itiCount; this.poiCount = poiCount; }

    public boolean isHighlight() { return this.isHighlight; }

    public String getDistance() {
        // Exact comparison with the marker value: setDistance(250.0) gives "250.0 metri", while
        // the default or setDistance(-1.0) gives "".
        if(this.distance != -1.0) {
            return String.valueOf(this.distance) + " metri";
        } else {
            return "";
        }
    }

    public String getTitle() { return this.title; }
    public boolean isLocked() { return this.isLocked; }

    public MyLatLng getLatLng() { return gp; }
    /**
     * Falls back to coverImage when no thumbnail was set.
     */
    public String getThumbImage() { return ((thumbImage != null) ? thumbImage : coverImage); }
    public String getCoverTrack() { return this.coverTrack; }
    public boolean hasCoverTrack() { return (this.coverTrack != null); }
    public String getCoverImage() { return this.coverImage; }
    public String getPrivacyType() { return this.privacyType; }
    public String getCoverImage(int loc_resource) {
        return (coverImage != null && !coverImage.isEmpty()) ? coverImage : "drawable://" + loc_resource;
    }

    public int getItinerariCount() { return itiCount; }
    public int getPOICount() { return poiCount; }
    public String getIdRelease() { return this.idRelease; }
}
