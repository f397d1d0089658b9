/*
 * Serializable latitude, longitude and elevation value that converts to and from Mapbox Point. It
 * also measures distances and turns lists into Point lists, which can be thinned for long tracks.
 */
package it.drabevan.android.midalib.mapbox;

import android.location.Location;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyLatLng implements Serializable {

    protected double longitude, latitude, elevation;

    /**
     * A null location gives 0, 0 with zero elevation.
     */
    public MyLatLng (Location loc){
        if (loc!=null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            elevation = loc.getAltitude();
        }
        else {
            latitude = 0;
            longitude = 0;
            elevation = 0;
        }
    }

    public MyLatLng(Point pt) {
        latitude = pt.latitude();
        longitude = pt.longitude();
        elevation = pt.altitude();
    }

    public MyLatLng(double lat, double lon){
        this(lat, lon, 0d);
    }

    public MyLatLng(double lat, double lon, double alt) {
        latitude = lat;
        longitude = lon;
        elevation = alt;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    /**
     * TurfMeasurement.distance returns kilometers by default, so multiplying by 1000 gives meters.
     */
    public double distanceTo(MyLatLng to){
        return TurfMeasurement.distance(this.getPoint(), to.getPoint()) * 1000;
    }

    public Point getPoint(){
        return Point.fromLngLat(longitude, latitude, elevation);
    }

    /**
     * Latitude comes first, each value with six decimals, for example "45.692420 , 9.672874".
     */
    public String toPrettyDegreeString(){
        return String.format("%1$5f , %2$5f", latitude, longitude);
    }

    public static List<Point> castLatLng(List<MyLatLng> lls) {
        List<Point> points = new ArrayList<>();
        for (MyLatLng l : lls) {
            points.add(l.getPoint());
        }
        return points;
    }

    /**
     * Keeps every point up to 300 entries, every second point above 300 and every third above 900.
     */
    private static int getReduceFactor(int len)
    {
        int factor = 1;
        if (len>900)
            factor = 3;
        else if (len>300)
            factor = 2;
        return factor;
    }

    /**
     * Takes every reduce_factor-th point starting at index 0 and appends the last point when the
     * stride skipped it. For 500 points the factor is 2, so indices 0 to 498 are taken; since 499
     * % 2 is 1, index 499 is added too, giving 251 points. An empty list stays empty, because (0 -
     * 1) % 1 is 0.
     */
    public static List<Point> castHalfLatLng(List<MyLatLng> lls) {
        int reduce_factor = getReduceFactor(lls.size());
        List<Point> points = new ArrayList<>();
        for (int i=0; i<lls.size(); i+=reduce_factor)
            points.add(lls.get(i).getPoint());
        if ((lls.size() - 1)%reduce_factor != 0) { // don't reduce also last point
            points.add(lls.get(lls.size() - 1).getPoint());
        }

        return points;
    }
}
