/*
 * Models a proposed new piece of content, built in one of two forms. The form built from fetched
 * data has a category, a timestamp in seconds and image URLs. The form built locally has a
 * category slug and type as strings, raw image bytes and no date. The name, text and position are
 * common to both.
 */
package it.drabevan.android.semcalib.model.extras;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.contents.ContentCategory;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentSuggestion implements Serializable {
    private static final long serialVersionUID = -1957318896848755414L;

    protected ContentCategory category = null;
    protected String catSlug;
    protected String catType;
    protected String name;
    protected String text;
    protected Calendar dtIns;
    protected MyLatLng gp;
    protected String[] images = null;
    protected byte[][] imagesSource;

    // -------------------------------------------------------------------------

    public ContentSuggestion(ContentCategory category, String name, String text, long dIns,
                             MyLatLng gp, String[] images) {
        this.category = category;
        this.name = name;
        this.text = text;
        this.dtIns = new GregorianCalendar();
        // Seconds become milliseconds by multiplying by 1000 in long arithmetic. For example, 2
        // becomes 2000 ms.
        dtIns.setTimeInMillis(dIns * 1000);
        this.gp = gp;
        this.images = images;
    }

    public ContentSuggestion(String catSlug, String catType, String name, String text,
                             MyLatLng gp, byte[][] images) {
        this.catSlug = catSlug;
        this.catType = catType;
        this.name = name;
        this.text = text;
        this.gp = gp;
        this.imagesSource = images;

        // The local form has no date, and category and images keep their null initializers.
        dtIns = null;
    }

    // -------------------------------------------------------------------------

    public String   getCatSlug() { return catSlug; }
    public String   getCatType() { return catType; }
    public ContentCategory getCategory() { return category; }
    public String   getName()    { return name; }
    public String   getText()    { return text; }
    public MyLatLng getGeoPoint(){ return gp; }

    /**
     * Returns the first image URL, or null when the array is null or empty.
     */
    public String   getImage()   { return ((images != null) && (images.length > 0)) ? images[0] : null; }
    public String[] getImages()  { return images; }
    public byte[][] getImagesSource() { return imagesSource; }
}
