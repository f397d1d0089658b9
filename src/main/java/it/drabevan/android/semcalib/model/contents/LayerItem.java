package it.drabevan.android.semcalib.model.contents;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.ModelUtils;

import java.io.Serializable;

/**
 * A class representing a LayerItem.
 */
public class LayerItem implements Serializable {

    /*
        FIELDS
     */
    /** This item ID */
    protected String idItem;
    /** This item layer ref */
    protected ContentLayer layer = null;
    /** Quick position */
    protected MyLatLng gp;
    /** The label, image and url */
    protected String label, image, url;


    /*
        METHODS
     */
    /**
     * Class constructor, defining layer item from a generic POI.
     * @param idItem    Item ID
     */
    public LayerItem(String idItem, String label, MyLatLng gp, String image, String url) {
        this.idItem = idItem;
        this.label = label;
        // A 0,0 position is stored as null, so getGeo returns null for an item without
        // coordinates.
        this.gp = ModelUtils.normalizeGeoPoint(gp);
        this.image = image;
        this.url = url;
    }

    /**
     * Class constructor, defining layer item from a generic POI.
     * @param idItem    Item ID
     * @param layer     Item Layer ref
     */
    public LayerItem(String idItem, ContentLayer layer, String label, MyLatLng gp, String image, String url) {
        this(idItem, label, gp, image, url);
        // The layer is assigned after delegating, because the delegated constructor leaves it
        // null.
        this.layer = layer;
    }

    /**
     * Copy constructor.
     */
    public LayerItem(LayerItem o) {
        // Shallow copy: the layer and the position are shared. Toggling enabled on the copy's
        // layer also affects the original's layer.
        this.idItem = o.idItem;
        this.layer = o.layer;
        this.label = o.label;
        this.gp = o.gp;
        this.image = o.image;
        this.url = o.url;
    }


    /**
     * Sets Layer of this item.
     */
    public void setLayer(ContentLayer l) { layer = l; }

    // getters
    public ContentLayer getLayer() { return layer; }
    public String getId() { return idItem; }
    public String getLabel() { return label; }
    public MyLatLng getGeo() { return gp; }
    public String getImage() { return image; }
    public String getUrl() { return url; }

}
