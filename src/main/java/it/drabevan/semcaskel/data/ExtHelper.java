/*
 * Turns content models into points for an augmented-reality view. Release pages or PointLite lists
 * become ARPoint markers with icons, or SimplePoint entries for the radar, each placed through
 * latlngToLoc. Every item is built inside its own try, so a failing item is logged and skipped
 * while the rest are kept. Other helpers average point altitudes, raise nearby points to a
 * reference altitude and collect the slugs of enabled content categories.
 */
package it.drabevan.semcaskel.data;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.point.Point;
import com.appunta.android.point.impl.SimplePoint;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.ARActivitySkel;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.model.ARPoint;

import java.util.ArrayList;
import java.util.List;

public class ExtHelper {

    /**
     * In metres, since Location.distanceTo returns metres: only points within 100 m of the
     * reference are candidates for raising.
     */
    private static final double AR_ALT_FIX_THRESH = 100;

    static Location latlngToLoc(MyLatLng mls) {
        return LocationFactory.createLocation(mls.getLatitude(), mls.getLongitude(), mls.getElevation());
    }

    /**
     * Returns 0 for null or empty input instead of dividing by zero. Example: altitudes 100, 120
     * and 140 give 360 / 3 = 120.
     */
    public static double extractAverageAltitude(List<Point> pts) {
        if (pts == null || pts.size() == 0) return 0.00;

        double sum = 0;
        for (Point i : pts)
            sum += i.getLocation().getAltitude();

        return sum / pts.size();
    }

    /**
     * Returns null, not an empty array, for a null or empty list; a list with no enabled category
     * gives an empty array.
     */
    public static String[] extractEnabledContentCats(List<ContentCategory> cc) {
        if (cc != null && cc.size() > 0) {
            List<String> sl = new ArrayList<>();
            for (ContentCategory i : cc)
                if (i.enabled) sl.add(i.slug);
            return sl.toArray(new String[0]);
        } else return null;
    }

    /**
     * Only raises, never lowers. Example: a point 80 m away at 200 m altitude with a reference at
     * 250 m becomes 250, while one 150 m away keeps its own altitude. The list must not be null.
     */
    public static void correctAltitude(List<Point> pts, Location reference) {
        for (Point i : pts)
            if (i.getLocation().distanceTo(reference) <= AR_ALT_FIX_THRESH &&
                    i.getLocation().getAltitude() < reference.getAltitude())
                i.getLocation().setAltitude(reference.getAltitude());
    }

    /**
     * Only PointLite contents become markers; route contents add nothing. A non-null icon from
     * renderARCustomType is used, otherwise the ar_generic drawable. Each marker keeps its whole
     * ReleasePage as related object, and a null list gives an empty result.
     */
    public static List<Point> getARItems(ARActivitySkel act, List<ReleasePage> releases, boolean showPOINames) {
        List<Point> result = new ArrayList<>();
        Drawable defIcon = act.getResources().getDrawable(R.drawable.ar_generic);

        if (releases == null) return result;

        for (ReleasePage i : releases)
            try {
                if (i.getContent() instanceof PointLite) {
                    PointLite pl = (PointLite) i.getContent();
                    Drawable icon = MyViewHelper.renderARCustomType(act, i, showPOINames);
                    ARPoint ap = new ARPoint(pl.getTitle(), icon == null ? defIcon : icon, latlngToLoc(pl.getGeo()),
                            act.getArRenderer(), act.getMarkerSize(), act.getMarkerTextColor(), act.getDetailThresh());
                    ap.setRelatedObject(i);
                    result.add(ap);
                } else if (i.getContent() instanceof RouteLite) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * Like getARItems but for bare points: every marker uses defIcon and keeps the PointLite
     * itself as related object. A null list is caught by the outer try and gives an empty result.
     */
    public static List<Point> forgeARItems(ARActivitySkel act, List<PointLite> pts, Drawable defIcon) {
        List<Point> result = new ArrayList<>();
        try {
            for (PointLite i : pts)
                try {
                    ARPoint ap = new ARPoint(i.getTitle(), defIcon, latlngToLoc(i.getGeo()),
                            act.getArRenderer(), act.getMarkerSize(), act.getMarkerTextColor(), act.getDetailThresh());
                    ap.setRelatedObject(i);
                    result.add(ap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } catch (Exception e) { e.printStackTrace(); }

        return result;
    }

    public static List<Point> getARRadarItems(ARActivitySkel act, List<ReleasePage> releases) {
        List<Point> result = new ArrayList<>();
        if (releases == null) return result;
        for (ReleasePage i : releases)
            try {
                if (i.getContent() instanceof PointLite) {
                    PointLite pl = (PointLite) i.getContent();
                    // The title's hashCode serves as the point id, so points with equal titles get
                    // equal ids.
                    result.add(new SimplePoint(pl.getTitle().hashCode(), latlngToLoc(pl.getGeo()), act.getRadarRenderer()));
                } else
                if (i.getContent() instanceof RouteLite) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * A null list gives an empty result. An item with a null title or position is logged and
     * skipped.
     */
    public static List<Point> forgeARRadarItems(ARActivitySkel act, List<PointLite> pts) {
        List<Point> result = new ArrayList<>();
        if (pts != null)
            for (PointLite i : pts)
                try {
                    result.add(new SimplePoint(i.getTitle().hashCode(), latlngToLoc(i.getGeo()), act.getRadarRenderer()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

        return result;
    }

}
