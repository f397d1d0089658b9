/*
 * Holds a route summary: an id, a category, a title, a normalized position, an image and a
 * thumbnail, a length string, and a track path. getTrackPoints and getWaypoints fetch the GPX
 * points and waypoints lazily through SEMCAInterface.retrieveTrack and cache them. Setting the
 * track path clears both caches, so the data is fetched again on the next read. Equality compares
 * only the id, which mergeRoutes relies on.
 */
package it.drabevan.android.semcalib.model.contents;

import android.content.Context;
import android.util.Pair;

import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.ModelUtils;
import it.drabevan.android.semcalib.model.releases.ReleasePageLite;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RouteLite implements Serializable, ContentLite {
    private static final long serialVersionUID = -9173752814112802210L;

    protected String idContent;
    protected ContentCategory category = null;
    protected String title;
    protected MyLatLng gp;
    protected String image;
    protected String imageCaption;
    protected String thumb;
    protected String metaLength = null;
    /**
     * A null path means the route has no track; both track getters then return null without
     * fetching.
     */
    protected String trackPath;

    /**
     * Cache filled by loadGPX; null means not loaded yet, or that the last fetch returned null.
     */
    protected List<List<MyLatLng>> gpxPoints;
    protected List<GPXParser.Waypoint> gpxWaypts;
    protected List<ReleasePageLite> inReleases;

    // -------------------------------------------------------------------------

    public RouteLite(RouteLite r) {
        // The copy takes the summary fields but not imageCaption, inReleases or the cached GPX
        // lists.
        idContent = r.idContent;
        category = r.category;
        title = r.title;
        gp = r.gp;
        image = r.image;
        thumb = r.thumb;
        metaLength = r.metaLength;

        // Going through setTrackPath leaves both caches null, so the copy fetches its own track
        // the first time it is read.
        setTrackPath(r.trackPath);
    }

    public RouteLite(String id,
                     String title,
                     MyLatLng gp,
                     String track, String image, String thumb) {
        this.idContent = id;
        this.title = title;
        // The position is normalized on this path only; the copy constructor keeps the source's
        // stored value.
        this.gp = ModelUtils.normalizeGeoPoint(gp);
        this.image = image;
        this.thumb = thumb;

        setTrackPath(track);
    }

    // -------------------------------------------------------------------------

    public void setCategory(ContentCategory cat) {
        category = cat;
    }

    @Override public ContentCategory getCategory() { return category; }
    public void               setMeta(String length) { metaLength = length; }
    public String             getMetaLength()   { return metaLength; }

    // -------------------------------------------------------------------------

    @Override public String   getId()           { return idContent; }
    @Override public String   getTitle()        { return title; }

    @Override public MyLatLng getGeo()          { return gp; }
    public String             getImage()        { return image; }

    public void               setImageCaption(String caption) { imageCaption = caption; }
    public String             getImageCaption() { return imageCaption; }
    /**
     * The thumbnail falls back to the full image when it is null or empty, so a thumbnail of ""
     * returns the image.
     */
    public String             getThumb()        { return (StringUtils.isNotEmpty(thumb) ? thumb : image); }

    private void              setTrackPath(String trackPath) {
        this.trackPath = trackPath;
        gpxPoints = null;
        gpxWaypts = null;
    }

    /**
     * The first call with a non-null path fills both points and waypoints in a single fetch, and
     * later calls return the cache. If the fetch yields null points, each call fetches again. ctx
     * and localFileAdmitted are passed on to retrieveTrack only on the call that fetches.
     */
    public List<List<MyLatLng>> getTrackPoints(Context ctx, boolean localFileAdmitted) {
        if (gpxPoints == null)
            if (trackPath != null)
                loadGPX(ctx, localFileAdmitted);
        return gpxPoints;
    }

    /**
     * After getTrackPoints has loaded, the waypoints come from that same fetch, so this calls
     * retrieveTrack again only when the cached waypoint list is null.
     */
    public List<GPXParser.Waypoint> getWaypoints(Context ctx, boolean localFileAdmitted) {
        if (gpxWaypts == null)
            if (trackPath != null)
                loadGPX(ctx, localFileAdmitted);
        return gpxWaypts;
    }

    private void loadGPX(Context ctx, boolean localFileAdmitted) {
        // Both caches are overwritten from the returned pair, which must not be null or the next
        // line throws.
        Pair<List<List<MyLatLng>>, List<GPXParser.Waypoint>> track = SEMCAInterface.retrieveTrack(ctx, trackPath, localFileAdmitted);
        gpxPoints = track.first;
        gpxWaypts = track.second;
    }

    public void               setInReleases(List<ReleasePageLite> releases) { inReleases = releases; }
    public List<ReleasePageLite> getInReleases() { return inReleases; }

    // -------------------------------------------------------------------------

    @Override public boolean   equals(Object obj) {
        // Matches on the id alone; a null idContent on this object throws NullPointerException.
        if (obj instanceof RouteLite)
            return idContent.equals(((RouteLite) obj).idContent);
        return false;
    }

    /**
     * Same merge as PointLite.mergePoints. Duplicates of merged are removed from routes, and the
     * rest are appended to merged. A null routes list does nothing.
     */
    public static void mergeRoutes(List<RouteLite> routes, List<RouteLite> merged) {
        if (routes == null)
            return;

        // removeAll uses equals, so any route whose id is already in merged is dropped from routes
        // before the rest are appended.
        if (!merged.isEmpty())
            routes.removeAll(merged);
        merged.addAll(routes);
    }

}
