package it.drabevan.android.semcalib.model;

import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.contents.Point;
import it.drabevan.android.semcalib.model.contents.PointLite;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A class representing an Event.
 */
public class Event extends Point implements Serializable {

	/** The serial UID. */
	private static final long serialVersionUID = 5981586994821159330L;

	/** The datetime of start */
	protected Calendar dt_start;

	/** The datetime of end */
	protected Calendar dt_end;

	/** The event's place */
	protected String place;

	/** The event's tags */
	protected String tags;

	/** The event's url */
	protected String url;


	/**
	 * Class's constructor.
	 * @param id The system ID of the POI.
	 * @param cat The category of the POI.
	 * @param title The content text of the POI.
	 * @param ll The geographical coordinates of the POI.
	 * @param photo The photo of the POI.
	 * @param picture The image of the event
	 * @param ts_start start timestamp of the event
	 * @param ts_end end timestamp of the event
	 */
	public Event(String id, String cat, String title, MyLatLng ll, String photo, String picture, long ts_start, long ts_end) {
		// cat must be non-null because it is upper-cased here. The picture becomes the only entry
		// of images, so getImage returns it even when it is null.
		super (new PointLite(id, cat.toUpperCase(), "", ll, photo), title, new String[]{picture});

        this.dt_start = CalendarHelpers.fromTS(ts_start);
        this.dt_end = CalendarHelpers.fromTS(ts_end);
	}

    /** Sets event optional extra information */
    public void setExtras(String tags, String url) {
        this.tags = tags;
        this.url = url;
    }

    /** Sets event's address information */
    public void setAddress(String place, String add, String city, String district) {
        this.place = place;
        // place is stored as given. The other parts go through Point.setAddress, which turns empty
        // strings into null.
        setAddress(add, city, district);
    }


	/** Returns TRUE if the POI has a set of geographical coordinates, FALSE otherwise */
	public boolean hasGeo() { return gp != null; }

    /** Returns the event place */
    public String getPlace() { return place; }

    /** Returns the event tags */
    public String getTags() { return tags; }

    /** Returns the event main tag */
    public String getMainTag() {
        if (tags == null)
            return null;
        // The text before the first comma, with no trimming: "music, jazz" gives "music", and ""
        // gives "".
        try {
            return tags.split(",")[0];
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the event url */
    public String getUrl() { return url; }

	/** Returns true if the event lasts more than 1 day. */
	public boolean isMoreThanOneDay() { return (dt_end.getTimeInMillis() - dt_start.getTimeInMillis()) > 24 * 60 * 60 * 1000; }

    /** Returns the event start datetime */
    public Calendar getDateStartCal() { return dt_start; }

	/** Returns the event end datetime */
	public Calendar getDateEndCal() { return dt_end; }

}
