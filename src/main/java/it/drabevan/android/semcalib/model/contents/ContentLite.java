package it.drabevan.android.semcalib.model.contents;

import it.drabevan.android.midalib.mapbox.MyLatLng;

/**
 * This interface represents lighter version (marker-only) of a Content style POI.
 */
public interface ContentLite {

    /**
     * Returns the system ID of the POI.
     * @return The system ID of the POI.
     */
    public String getId();

    /**
     * Returns the category of the POI.
     * @return The category of the POI.
     */
    public ContentCategory getCategory();

    /**
     * Returns the title of the POI.
     * @return The title of the POI.
     */
    public String getTitle();

    /**
     * Returns the geographical coordinates of the POI.
     * @return The geographical coordinates of the POI.
     */
    public MyLatLng getGeo();

}
