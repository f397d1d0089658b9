/*
 * Holds a user's review of a release in one of two forms. One is built from fetched data with a
 * user label and an int timestamp converted by CalendarHelpers.fromTS. The other is built locally
 * from a message, a score and a release id, and leaves the label and the date null.
 */
package it.drabevan.android.semcalib.model.extras;

import it.drabevan.android.midalib.helpers.CalendarHelpers;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A User Review associated to a Release.
 */
public class ReleaseReview implements Serializable {
    private static final long serialVersionUID = -1782358461848715454L;

    protected String idRelease;
    protected String userLabel = null;
    protected String message;
    protected short score;
    protected Calendar dtIns = null;

    // -------------------------------------------------------------------------
    
    public ReleaseReview(String idRelease, String user, String message, short score, int dIns) {
        this.idRelease = idRelease;
        this.message = message;
        this.score = score;
        userLabel = user;
        // The int timestamp is converted with CalendarHelpers.fromTS; it is the only source of the
        // date.
        this.dtIns = CalendarHelpers.fromTS(dIns);
    }

    /**
     * The argument order differs from the first constructor, with the message first and the
     * release id last, and userLabel and dtIns keep their null initializers.
     */
    public ReleaseReview(String message, short score, String idRelease) {
        this.idRelease = idRelease;
        this.message = message;
        this.score = score;
    }

    // -------------------------------------------------------------------------
    
    public String  getIdRelease()     { return idRelease; }
    public String  getUserLabel()     { return userLabel; }
    public String  getMessage()       { return message; }
    public short   getScore()         { return score; }
    public Calendar getDate()         { return dtIns; }
}
