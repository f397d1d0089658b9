/*
 * Builds, combines and queries geographic bounding boxes as Mapbox CoordinateBounds, starting from
 * GeoJSON points, MyLatLng lists such as parsed GPX tracks, a centre and a distance, or other
 * boxes. Point lists are reduced by scanning for the minimum and maximum latitude and longitude. A
 * single point becomes a zero-size box and an empty list gives null. mergeBBoxes skips those nulls
 * when folding boxes together with extend.
 */
package it.drabevan.android.midalib.mapbox;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BBoxHelper {

    /**
     * Half-width in degrees of the box around a single point, so that box spans 0.02 degrees each
     * way.
     */
    private final static double BBOX_SINGLE_POINT_AREA = 0.01;

    /**
     * Returns three points: the point itself and corners offset by BBOX_SINGLE_POINT_AREA to the
     * south-west and north-east, so a box fitted to them has a visible size. For longitude 10 and
     * latitude 45, the corners are (9.99, 44.99) and (10.01, 45.01).
     */
    public static List<Point> singlePointBBoxAreaSource(Point point) {
        List<Point> bboxListSinglePoint = new ArrayList<>();
        bboxListSinglePoint.add(point);
        bboxListSinglePoint.add(Point.fromLngLat(point.longitude() - BBOX_SINGLE_POINT_AREA, point.latitude() - BBOX_SINGLE_POINT_AREA));
        bboxListSinglePoint.add(Point.fromLngLat(point.longitude() + BBOX_SINGLE_POINT_AREA, point.latitude() + BBOX_SINGLE_POINT_AREA));
        return bboxListSinglePoint;
    }

    public static List<Point> significantPoints(final CoordinateBounds bbox) {
        List<Point> ret = new ArrayList<>();
        ret.add(bbox.getSouthwest());
        ret.add(bbox.getNortheast());
        return ret;
    }

    /**
     * Lists the corners as south-west, north-west, north-east and south-east, walking the
     * rectangle clockwise.
     */
    public static List<Point> toPoints(final CoordinateBounds bbox) {
        List<Point> ret = new ArrayList<>();
        ret.add(bbox.getSouthwest());
        ret.add(bbox.northwest());
        ret.add(bbox.getNortheast());
        ret.add(bbox.southeast());
        return ret;
    }

    public static Polygon forgePolygon(final CoordinateBounds bbox) {
        return Polygon.fromLngLats(Collections.singletonList(BBoxHelper.toPoints(bbox)));
    }

    public static CoordinateBounds forgeBBox(final Point center) {
        return CoordinateBounds.singleton(center);
    }

    /**
     * Converts meters to degree offsets on a sphere of radius 6378137 m. The longitude offset is
     * divided by cos(latitude) because meridians converge. For 1000 m at latitude 60, latDelta is
     * about 0.009 and lonDelta about 0.018 degrees, giving a box 2000 m across each way. Near the
     * poles the cosine tends to zero and lonDelta grows without bound.
     */
    public static CoordinateBounds forgeBBox(final Point center, double meters) {
        // Calculate the offsets in degrees
        double latDelta = (meters / 6378137) * (180 / Math.PI); // Latitude delta in degrees
        double lonDelta = (meters / (6378137 * Math.cos(Math.PI * center.latitude() / 180))) * (180 / Math.PI); // Longitude delta in degrees

        // Define the boundaries of the square area
        final double minLatitude = center.latitude() - latDelta;
        final double maxLatitude = center.latitude() + latDelta;
        final double minLongitude = center.longitude() - lonDelta;
        final double maxLongitude = center.longitude() + lonDelta;

        // Define the BBox using the calculated boundaries
        return BBoxHelper.forgeBBox(Arrays.asList(
                // North-East
                Point.fromLngLat(maxLongitude, maxLatitude),
                // South-West
                Point.fromLngLat(minLongitude, minLatitude)));
    }

    /**
     * Builds one box per track and merges them. A null or empty outer list gives null, and inner
     * lists that are empty give null boxes, which the merge skips.
     */
    public static CoordinateBounds mergeBBoxMy(final List<List<MyLatLng>> pts) {
        if (pts == null)
            return null;

        List<CoordinateBounds> bboxList = new ArrayList<>();
        for (List<MyLatLng> entry : pts) {
            bboxList.add(forgeBBoxMy(entry));
        }
        return mergeBBoxes(bboxList);
    }

    /**
     * Uses the same scan as forgeBBox(List<Point>), but on MyLatLng fields. For latitude 45
     * longitude 10 and latitude 46 longitude 9, it gives south-west (9, 45) and north-east (10,
     * 46).
     */
    public static CoordinateBounds forgeBBoxMy(final List<MyLatLng> pts) {
        if (pts.isEmpty())
            return null;
        if (pts.size() == 1) {
            return forgeBBox(pts.get(0).getPoint());
        }

        MyLatLng point = pts.get(0);
        double minLat = point.latitude;
        double maxLat = point.latitude;
        double minLng = point.longitude;
        double maxLng = point.longitude;
        for (MyLatLng tmp : pts) {
            maxLat = Math.max(maxLat, tmp.latitude);
            minLat = Math.min(minLat, tmp.latitude);
            maxLng = Math.max(maxLng, tmp.longitude);
            minLng = Math.min(minLng, tmp.longitude);
        }

        return new CoordinateBounds(Point.fromLngLat(minLng, minLat), Point.fromLngLat(maxLng, maxLat));
    }

    /**
     * percentage is a factor: each side moves out by span * (percentage - 1). With a 2-degree
     * latitude span and 1.1, south and north each move 0.2 degrees, giving 2.4. Latitude is
     * clamped to -90..90 but longitude is not. Any exception, such as a null bbox, returns the
     * input unchanged.
     */
    public static CoordinateBounds increaseBBox(final CoordinateBounds bbox, final float percentage) {
        try {
            double addLatPct = bbox.latitudeSpan() * (percentage - 1);
            double addLngPct = bbox.longitudeSpan() * (percentage - 1);
            double south = Math.max(bbox.south() - addLatPct, -90);
            double east = bbox.east() + addLngPct;
            double west = bbox.west() - addLngPct;
            double north = Math.min(bbox.north() + addLatPct, 90);
            return new CoordinateBounds(Point.fromLngLat(west, south), Point.fromLngLat(east, north));
        } catch (Exception e) {
            return bbox;
        }
    }

    public static CoordinateBounds forgeBBox(final List<Point> pts) {
        if (pts.isEmpty())
            return null;
        if (pts.size() == 1)
            return forgeBBox(pts.get(0));

        Point point = pts.get(0);
        double minLat = point.latitude();
        double maxLat = point.latitude();
        double minLng = point.longitude();
        double maxLng = point.longitude();
        for (Point tmp : pts) {
            maxLat = Math.max(maxLat, tmp.latitude());
            minLat = Math.min(minLat, tmp.latitude());
            maxLng = Math.max(maxLng, tmp.longitude());
            minLng = Math.min(minLng, tmp.longitude());
        }

        return new CoordinateBounds(Point.fromLngLat(minLng, minLat), Point.fromLngLat(maxLng, maxLat));
    }

    /**
     * Empty gives null; a single element is returned as is, otherwise all are folded together with
     * extend, skipping null entries.
     */
    public static CoordinateBounds mergeBBoxes(final List<CoordinateBounds> list) {
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1)
            return list.get(0);

        CoordinateBounds result = null;
        for (CoordinateBounds b : list) {
            if (b == null)
                continue;
            if (result != null)
                b = result.extend(b);
            result = b;
        }
        return result;
    }

    /**
     * Returns true as soon as any point of any inner list lies inside the box, and false when
     * there are no points.
     */
    public static boolean bboxContains(final CoordinateBounds bbox, final List<List<Point>> ptsList) {
        for (List<Point> pts : ptsList) {
            for (Point pt : pts) {
                if (bbox.contains(pt, false))
                    return true;
            }
        }
        return false;
    }

    /**
     * Flattens all segments and takes index size / 2, which is the upper middle point for an even
     * count: with 4 points it is index 2. This is the middle by count, not by distance. Null or
     * empty input throws inside the try and gives null.
     */
    public static MyLatLng extractMiddlePoint(List<List<MyLatLng>> pts) {
        try {
            List<MyLatLng> segments = new ArrayList<>();
            for (List<MyLatLng> ptsList : pts) {
                segments.addAll(ptsList);
            }
            return segments.get(segments.size() / 2);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * The first point becomes the candidate even if it lies outside the box. A later point
     * replaces it only if it is inside the box and strictly closer to the centre, so ties keep the
     * earlier point. An empty list gives null.
     */
    public static Point getNearestPointToAreaCenter(List<Point> pts, CoordinateBounds bbox) {
        Point resultPoint = null;
        Point center = bbox.center();

        double distance = 0;
        for (Point point : pts) {
            if (resultPoint != null) {
                if (bbox.contains(point, false) && TurfMeasurement.distance(point, center) < distance) {
                    distance = TurfMeasurement.distance(point, center);
                    resultPoint = point;
                }
            } else {
                distance = TurfMeasurement.distance(point, center);
                resultPoint = point;
            }
        }
        return resultPoint;
    }

}
