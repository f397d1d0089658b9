/*
 * Reads a GPX document with Android's XmlPullParser and collects its waypoints and track segments
 * into the instance's two public lists. Parsing descends from gpx into wpt, or into trk, trkseg
 * and trkpt. It reads the lat and lon attributes and an optional ele child, and passes every other
 * element to skip. Each read method starts on its own start tag and returns on the matching end
 * tag, so the enclosing loop's next() can move on. The lists are never cleared, so results pile up
 * across calls to parse.
 */
package it.drabevan.android.midalib.mapbox;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {

    /**
     * Stored when a point has no ele element. Real elevations are cut to whole units by an (int)
     * cast, so -999 cannot be told apart from a real reading of -999.
     */
    public static final int INVALID_ELEVATION = -999;
    // We don't use namespaces
    private static final String ns = null;

    public static class Waypoint implements Serializable {
        private static final long serialVersionUID = -7164011927267467795L;

        public MyLatLng point;
        public String description;
    }

    // We parse point by point
    public final List<List<MyLatLng>> trackPoints = new ArrayList<>();
    /**
     * Both lists fill in document order. Segments from all tracks go into the same outer list, one
     * inner list per trkseg, so track boundaries are lost.
     */
    public final List<Waypoint> wayPoints = new ArrayList<>();


    /**
     * Concatenates the segments in order, and null input gives an empty list.
     */
    public static List<MyLatLng> mergeTracks(final List<List<MyLatLng>> ptsList) {
        List<MyLatLng> newPts = new ArrayList<>();
        if (ptsList != null) {
            for (final List<MyLatLng> pts : ptsList) {
                newPts.addAll(pts);
            }
        }
        return newPts;
    }

    /**
     * From API level 24 upward, BOMInputStream drops a leading UTF-8 byte order mark so the parser
     * meets the XML declaration first. Either way, the reader uses the platform default charset.
     */
    public void parse(final InputStream in) throws XmlPullParserException, IOException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            parse(new InputStreamReader(new BOMInputStream(in)));
        else
            parse(new InputStreamReader(in));
    }

    /**
     * nextTag skips the prolog to the root element, which parseGPX then requires to be gpx,
     * otherwise XmlPullParserException is thrown. Closing the reader also closes the caller's
     * stream.
     */
    private void parse(final Reader in) throws XmlPullParserException, IOException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in);
            parser.nextTag();
            parseGPX(parser);
        } finally {
            in.close();
        }
    }

    private void parseGPX(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "gpx");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            final String name = parser.getName();
            if (name.equalsIgnoreCase("wpt"))
                this.wayPoints.add(readWaypoint(parser));
            else if (name.equalsIgnoreCase("trk"))
                this.trackPoints.addAll(readTrack(parser));
            else
                skip(parser);
        }
    }

    private static Waypoint readWaypoint(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final Waypoint ret = new Waypoint();
        parser.require(XmlPullParser.START_TAG, ns, "wpt");
        // A missing lat or lon passes null to parseDouble, which throws NullPointerException and
        // ends the whole parse.
        ret.point = new MyLatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
                Double.parseDouble(parser.getAttributeValue(null, "lon")),
                INVALID_ELEVATION);

        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            final String name = parser.getName();
            if (name.equalsIgnoreCase("ele"))
                ret.point = new MyLatLng(ret.point.getLatitude(), ret.point.getLongitude(), (int) Double.parseDouble(readText(parser)));
            else if (name.equalsIgnoreCase("name"))
                ret.description = readText(parser);
            else
                skip(parser);
        }
        return ret;
    }

    /**
     * A track without segments gives an empty list, which adds nothing to trackPoints.
     */
    private static List<List<MyLatLng>> readTrack(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final List<List<MyLatLng>> segments = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "trk");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equalsIgnoreCase("trkseg"))
                segments.add(readTrackSeg(parser));
            else
                skip(parser);
        }
        return segments;
    }

    private static List<MyLatLng> readTrackSeg(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final List<MyLatLng> list = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "trkseg");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equalsIgnoreCase("trkpt"))
                list.add(readTrackPoint(parser));
            else
                skip(parser);
        }
        return list;
    }

    /**
     * If several ele children appear, the last one wins.
     */
    private static MyLatLng readTrackPoint(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "trkpt");
        MyLatLng ret = new MyLatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
                Double.parseDouble(parser.getAttributeValue(null, "lon")),
                INVALID_ELEVATION);
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equalsIgnoreCase("ele")) {
                ret = new MyLatLng(ret.getLatitude(), ret.getLongitude(), readTrackPointEle(parser));
            } else
                skip(parser);
        }
        return ret;
    }

    private static int readTrackPointEle(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "ele");
        // The text is parsed as a double and truncated, so 12.7 becomes 12 and -3.5 becomes -3.
        // Empty text throws NumberFormatException.
        return (int) Double.parseDouble(readText(parser));
    }

    // Extracts the text value of the current tag.
    private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // An element with no text leaves the parser on its end tag and gives the empty string.
        // After text, nextTag moves on to the next tag, normally the element's end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
    // if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
    // finds the matching END_TAG (as indicated by the value of "depth" being 0).
    private static void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
