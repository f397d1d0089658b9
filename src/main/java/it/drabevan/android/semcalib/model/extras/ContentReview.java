/*
 * Holds a content review in one of two forms. One is built from fetched data with a user label, an
 * int timestamp converted by CalendarHelpers.fromTS, and image URLs. The other is built locally
 * from a message, a score, an id and raw image bytes, and leaves the user label, the date and the
 * URLs null.
 */
package it.drabevan.android.semcalib.model.extras;

import it.drabevan.android.midalib.helpers.CalendarHelpers;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A User Review associated to a Content.
 */
public class ContentReview implements Serializable {
    private static final long serialVersionUID = -1337318862848555454L;

    protected String idContent;
    protected String userLabel = null;
    protected String message;
    protected short score;
    protected Calendar dtIns = null;
    protected String[] images = null;
    protected byte[][] imagesSource;

    // -------------------------------------------------------------------------

    public ContentReview(String id, String user, String message, short score, int dIns,
                         String[] images) {
        this.idContent = id;
        this.message = message;
        this.score = score;
        userLabel = user;
        this.images = images;
        // The int timestamp goes through CalendarHelpers.fromTS; the local constructor skips this,
        // so its date stays null.
        this.dtIns = CalendarHelpers.fromTS(dIns);
    }

    /**
     * The argument order differs from the first constructor: message first and id third. Callers
     * must pass the values in this order.
     */
    public ContentReview(String message, short score, String id,
                         byte[][] images) {
        this.idContent = id;
        this.message = message;
        this.score = score;
        this.imagesSource = images;
    }

    // -------------------------------------------------------------------------

    public String  getIdContent()     { return idContent; }
    public String  getUserLabel()     { return userLabel; }
    public String  getMessage()       { return message; }
    public short   getScore()         { return score; }
    public Calendar getDate()         { return dtIns; }

    /**
     * Returns the first image URL, or null when there are none, which is always the case for the
     * local form.
     */
    public String   getImage()        { return ((images != null) && (images.length > 0)) ? images[0] : null; }
    public String[] getImages()       { return images; }
    public byte[][] getImagesSource() { return imagesSource; }
}
