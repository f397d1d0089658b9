/*
 * Holds a lightweight point of content: an id, an optional category, a title, an abstract, a
 * normalized map position and an image, plus a caption, a release list and JSON metadata that
 * callers set afterwards. Equality compares only the id. That lets mergePoints rely on
 * List.removeAll to drop points whose id is already in the target list. The category can come from
 * the constructor or from setCategory later.
 */
package it.drabevan.android.semcalib.model.contents;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.ModelUtils;
import it.drabevan.android.semcalib.model.releases.ReleasePageLite;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class PointLite implements Serializable, ContentLite {
    private static final long serialVersionUID = -1007317812848755454L;

    protected String idContent;
    protected ContentCategory category = null;
    protected String title;
    protected String _abstract;
    protected MyLatLng gp;
    protected String image;
    protected String imageCaption;

    protected List<ReleasePageLite> inReleases;
    /**
     * Transient, so it is not written when the object is serialized and comes back null after
     * deserialization; callers must set it again with setMetaInternals.
     */
    protected transient JSONObject metaInternals;

    // -------------------------------------------------------------------------

    public PointLite(String id,
                     String title,
                     String abstrct,
                     MyLatLng gp,
                     String image) {
        this.idContent = id;
        this.title = title;
        this._abstract = abstrct;
        // The position passes through ModelUtils.normalizeGeoPoint before it is stored, so getGeo
        // returns the normalized value rather than the argument as given.
        this.gp = ModelUtils.normalizeGeoPoint(gp);
        this.image = image;
    }

    public PointLite(String id,
                     ContentCategory category,
                     String title,
                     String abstrct,
                     MyLatLng gp,
                     String image) {
        // Delegating here means the position is normalized on this path too; the category is
        // assigned only after the five-argument constructor has run.
        this(id, title, abstrct, gp, image);
        this.category = category;
    }

    /**
     * Clone the point.
     */
    public PointLite(PointLite p) {
        // Only the six constructor values are copied. imageCaption, inReleases and metaInternals
        // start null in the copy, and the stored position is normalized a second time.
        this(p.idContent, p.category, p.title, p._abstract, p.gp, p.image);
    }


    // -------------------------------------------------------------------------

    public void setCategory(ContentCategory cat) {
        category = cat;
    }

    @Override public ContentCategory getCategory() { return category; }
    @Override public String   getId()           { return idContent; }
    @Override public String   getTitle()        { return title; }
    public String             getAbstract()     { return _abstract; }

    @Override public MyLatLng getGeo()          { return gp; }
    public String             getImage()        { return image; }

    public void setImageCaption(String caption) {
        imageCaption = caption;
    }

    public String             getImageCaption() { return imageCaption; }

    public void               setInReleases(List<ReleasePageLite> releases) { inReleases = releases; }
    public List<ReleasePageLite> getInReleases() { return inReleases; }

    public void               setMetaInternals(JSONObject meta) { metaInternals = meta; }
    public JSONObject         getMetaInternals() { return metaInternals; }

    // -------------------------------------------------------------------------

    @Override public boolean   equals(Object obj) {
        // Two points are equal when their ids match, whatever their other fields hold. idContent
        // must not be null here, or the call throws NullPointerException.
        if (obj instanceof PointLite)
            return idContent.equals(((PointLite) obj).idContent);
        return false;
    }

    /**
     * Moves into merged every point of points whose id is not already in merged, and strips those
     * duplicates from points itself. Example: points [A,B], merged [B,C] leaves points [A] and
     * merged [B,C,A]. A null points list does nothing; merged must not be null.
     */
    public static void mergePoints(List<PointLite> points, List<PointLite> merged) {
        if (points == null)
            return;

        // With nothing in merged there is nothing to remove, so the removal pass is skipped.
        if (!merged.isEmpty())
            points.removeAll(merged);
        merged.addAll(points);
    }
}
