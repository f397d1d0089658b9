/*
 * Models one release: its texts, image list, optional video, purchase data, reviews and a GPS
 * track that is read only when asked for. getTrackPoints calls loadGPX only when no points are
 * cached and a track path exists, and setTrackPath clears that cache so the next request reads the
 * new path. setRelType ties accessibility to the purchase SKU, and reviews are attached separately
 * through setReviews.
 */
package it.drabevan.android.semcalib.model.releases;

import android.content.Context;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;

import java.io.Serializable;
import java.util.List;

public class Release implements Serializable {
    private static final long serialVersionUID = 187051338893676288L;

    protected String idRelease;
    protected String title, content;
    protected List<List<MyLatLng>> gpxPoints;
    protected List<ReleaseReview> reviews;
    protected String[] images;
    protected String trackPath, videoPath;
    /**
     * Starts true and is recomputed only in setRelType, so a release that never gets a type stays
     * accessible.
     */
    protected boolean isAccessible = true;
    protected String relType = null, iapPrice = null, iapSKU = null;

    public Release(String idRelease, String title, String content,
                   String[] images, String trackPath, String videoPath) {
        this.idRelease = idRelease;
        this.title = title;
        this.content = content;
        this.images = images;
        this.videoPath = videoPath;
        // Goes through setTrackPath so the point cache starts out cleared, the same way it is on
        // later path changes.
        this.setTrackPath(trackPath);
    }

    public void setTrackPath(String path) {
        this.trackPath = path;
        this.gpxPoints = null;
    }

    public void setRelType(String relType, String iapPrice, String iapSKU) {
        this.relType = relType;
        this.iapPrice = iapPrice;
        this.iapSKU = iapSKU;
        // Only a null SKU counts as free: setRelType("x", "1.99", null) leaves the release
        // accessible, while any non-null SKU locks it, whatever the price.
        this.isAccessible = (iapSKU == null);
    }

    public void setReviews(List<ReleaseReview> reviews) { this.reviews = reviews; }

    public String                                   getId() { return this.idRelease; }
    public String                                   getTitle() { return this.title; }
    public String                                   getContent() { return this.content; }
    public boolean                                  isAccessible() { return this.isAccessible; }
    public String                                   getIAPPrice() { return this.iapPrice; }
    public String                                   getIAPSku() { return this.iapSKU; }
    public String[]                                 getImages() { return this.images; }
    public String                                   getVideo() { return this.videoPath; }
    /**
     * forLabel matters only when a load actually happens; once points are cached, later calls
     * return them whatever forLabel is. If a load leaves gpxPoints null, every later call tries
     * again.
     */
    public List<List<MyLatLng>>                     getTrackPoints(Context ctx, boolean forLabel) {
        if(gpxPoints == null && trackPath != null)
            this.loadGPX(ctx, forLabel);
        return this.gpxPoints;
    }
    public List<ReleaseReview>                      getReviews() { return this.reviews; }

    private void loadGPX(Context ctx, boolean forLabel) {
        // Keeps only the first element of the retrieved pair, the list of track segments.
        gpxPoints = SEMCAInterface
                .retrieveTrack(ctx, trackPath, forLabel).first;
    }
}
