/*
 * Relates a user's position to a route made of segments of points, where a position is a (segment
 * index, point index) pair. Directions are first pinned to such pairs with mapDirectionsToTrack.
 * Later fixes are compared to them to find the next direction and the remaining distance.
 * isRedundant filters GPS readings against a static last location and timestamp, shared by every
 * caller.
 */
package it.drabevan.semcaskel.data;

import android.location.Location;

import androidx.core.util.Pair;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.contents.ContentDirection;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class MapNaviHelper {

    public static final int GPS_MINTIME = 10 * 1000;
    public static final int GPS_MINDIST = 20;
    private static final int DIR_THRESHOLD = 20;
    // Last reading accepted by isRedundant, with lastTs its timestamp. Both are static and shared
    // process-wide.
    private static Location lastLocation = null;
    private static long lastTs = 0;

    // A direction farther than MAP_NAVI_ALERT_THRESH from every track point gets a null reference
    // and is later skipped by getNextDirectionIdx.
    public static void mapDirectionsToTrack(List<List<MyLatLng>> track, List<ContentDirection> directions) {
        for (ContentDirection cd : directions)
            cd.setTrackRef(MapNaviHelper.getPosOnTrack(track, cd.getGeoPoint()));
    }

    // Returns the index of the first direction in list order whose track pair comes strictly after
    // currentPos, or -1 if none does. For example, with currentPos (1,5), directions at (1,6) or
    // (2,0) qualify while (1,5) and (0,9) do not.
    public static int getNextDirectionIdx(List<ContentDirection> directions, Pair<Integer, Integer> currentPos, MyLatLng geo) {
        int idx = -1;
        for (int c = 0; idx == -1 && c < directions.size(); c++) {
            final ContentDirection d = directions.get(c);
            Pair<Integer, Integer> dPos = d.getTrackIdx();
            if (dPos != null && (dPos.first > currentPos.first || (dPos.first.equals(currentPos.first) && dPos.second > currentPos.second)))
                idx = c;
        }
        if (idx != -1 && directions.get(idx).getGeoPoint().distanceTo(geo) < DIR_THRESHOLD)
            idx = idx > 0? idx : 0;
        return idx;
    }

    // Sums point-to-point distances from the current point to the end of the current segment, then
    // over every later segment whole. For example, with currentPos (0,2) and a 4-point first
    // segment, only the 2→3 step of it is counted. Gaps between segments are not added.
    public static double calculateEDA(List<List<MyLatLng>> track, Pair<Integer, Integer> currentPos) {
        double eda = 0;
        for (int seg = currentPos.first; seg < track.size(); seg++)
            // only the current segment starts from the current point, later ones from their beginning
            for (int pt = seg == currentPos.first ? currentPos.second : 0; pt < track.get(seg).size() - 1; pt++)
                eda += track.get(seg).get(pt).distanceTo(track.get(seg).get(pt + 1));
        return eda;
    }

    public static Pair<Integer, Integer> getPosOnTrack(List<List<MyLatLng>> tracks, Location location) {
        return getPosOnTrack(tracks, new MyLatLng(location));
    }
    
    // Scans segments and points in order and returns the first point within MAP_NAVI_ALERT_THRESH,
    // not the nearest one. The indices come from indexOf, which yields the first equal element in
    // the list.
    public static Pair<Integer, Integer> getPosOnTrack(List<List<MyLatLng>> tracks, MyLatLng point) {
        if (tracks == null)
            return null;

        for (List<MyLatLng> segment : tracks)
            for (MyLatLng samplePoint : segment)
                if (samplePoint.distanceTo(point) <= AppConfig.MAP_NAVI_ALERT_THRESH)
                    return new Pair<>(tracks.indexOf(segment), segment.indexOf(samplePoint));
        return null;
    }

    // Same scan as getPosOnTrack, with the caller's radius in place of the alert threshold.
    public static boolean isPosNearTrack(List<List<MyLatLng>> tracks, MyLatLng mll, double meters) {
        if (tracks == null)
            return false;

        for (List<MyLatLng> segment : tracks)
            for (MyLatLng samplePoint : segment)
                if (samplePoint.distanceTo(mll) <= meters)
                    return true;

        return false;
    }

    // Without a previous location nothing is redundant. Otherwise a reading counts as redundant
    // only when it is under 20 m away and under 10 s after lastTs. For example, with lastTs 1000,
    // a reading at 9000 within 20 m counts as redundant. A reading that is not redundant becomes
    // the previous location.
    public static boolean isRedundant(Location newLocation, long currentTs) {
        if (lastLocation != null && lastLocation.distanceTo(newLocation) < GPS_MINDIST && currentTs < lastTs + GPS_MINTIME)
            return true;
        lastLocation = newLocation;
        lastTs = currentTs;
        return false;
    }
}
