/*
 * Models an issue report on content, built in one of two forms. The form built from fetched data
 * has a category, a timestamp in seconds and image URLs. The form built locally has a type slug,
 * raw image bytes and no date. getTypeSlug returns a slug for either form.
 */
package it.drabevan.android.semcalib.model.extras;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentIssue implements Serializable {
    private static final long serialVersionUID = -1789318866848755454L;

    protected String idContent;
    protected IssueCategory category = null;
    protected String typeSlug;
    protected String text;
    protected Calendar dtIns;
    protected MyLatLng gp;
    protected String[] images = null;
    protected byte[][] imagesSource;

    // -------------------------------------------------------------------------

    public ContentIssue(IssueCategory category,
                        String id, String text, long dIns,
                        MyLatLng gp, String[] images) {
        this.idContent = id;
        this.category = category;
        this.text = text;
        this.dtIns = new GregorianCalendar();
        // dIns is in seconds and is multiplied by 1000 to give milliseconds. For example, 1
        // becomes 1000 ms; the multiplication is done in long.
        dtIns.setTimeInMillis(dIns * 1000);
        this.gp = gp;
        this.images = images;
    }

    public ContentIssue(String typeSlug,
                        String id, String text,
                        MyLatLng gp, byte[][] images) {
        this.idContent = id;
        this.typeSlug = typeSlug;
        this.text = text;
        this.gp = gp;
        this.imagesSource = images;

        // The local form has no date, so getDate returns null. images keeps its null initializer,
        // so getImage and getImages return null as well.
        dtIns = null;
    }

    // -------------------------------------------------------------------------

    public String           getTypeSlug()  { return (category != null) ? category.slug : typeSlug; }
    public String           getIdContent() { return idContent; }
    public IssueCategory    getCategory()  { return category; }
    public String           getText()      { return text; }
    public Calendar         getDate()      { return dtIns; }
    public MyLatLng         getGeoPoint()  { return gp; }

    /**
     * Returns the first image URL, or null when the array is null or empty.
     */
    public String           getImage()     { return ((images != null) && (images.length > 0)) ? images[0] : null; }
    public String[]         getImages()    { return images; }
    public byte[][]         getImagesSource() { return imagesSource; }
}
