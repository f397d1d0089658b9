/*
 * Builds Mapbox annotations for a shared MapData object: route polylines, and icon markers for
 * contents, waypoints, issues, suggestions and layer items, and it also picks a zoom level for
 * offline download from a bounding box. Every marker method funnels into the first addSimpleMarker
 * overload, which attaches an optional name/snippet JSON payload and a tag object. The bitmap
 * overload then registers the icon under the same id. Each line or marker is also passed to
 * MapData.addArea with its points. All methods are static and keep no state of their own.
 */
package it.drabevan.semcaskel.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.google.gson.JsonObject;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions;
import com.mapbox.turf.TurfMeasurement;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.drawables.TextDrawable;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.ContentLite;
import it.drabevan.android.semcalib.model.contents.LayerItem;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.extras.IssueCategory;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.components.views.MyViewHelper;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MapDataHelper {

    /**
     * Squares the corner-to-corner distance of the box, divides it by 1,000,000 and maps the
     * result to zoom 15, 14, 13 or 12, smaller boxes getting deeper zoom. The result is never
     * above AppConfig.MAP_OFFLINE_MAXZ. For example, a distance of 50,000 gives 2,500,000,000 /
     * 1,000,000 = 2500, which is over 1750 but within 7000, so 14 is chosen unless the cap is
     * lower.
     */
    public static int getOfflineZoomLevelByBBox(final CoordinateBounds bbox) {
        final double dist = TurfMeasurement.distance(bbox.getNortheast(), bbox.getSouthwest()) * TurfMeasurement.distance(bbox.getNortheast(), bbox.getSouthwest()) / 1000000;
        if (dist <= 1750)
            return Math.min(15, AppConfig.MAP_OFFLINE_MAXZ);
        if (dist <= 7000)
            return Math.min(14, AppConfig.MAP_OFFLINE_MAXZ);
        if (dist <= 28000)
            return Math.min(13, AppConfig.MAP_OFFLINE_MAXZ);
        return Math.min(12, AppConfig.MAP_OFFLINE_MAXZ);
    }

    public static void addPaths(final Context context, final MapData mapData, List<List<MyLatLng>> paths, final boolean reduceWeight) {
        addPaths(context, mapData, paths, reduceWeight, false);
    }

    /**
     * Each path becomes one polyline plus an addArea call with its points. An exception is only
     * printed and ends the loop, so paths added before the failing one stay on the map and later
     * ones are skipped.
     */
    public static void addPaths(final Context context, final MapData mapData, List<List<MyLatLng>> paths, final boolean reduceWeight, final boolean swap) {
        try {
            for (List<MyLatLng> path : paths) {
                mapData.addLine(lineOptions(context, path, reduceWeight, swap), null);
                mapData.addArea(MyLatLng.castLatLng(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as addPaths, but lines use the main route colour and 0.8 opacity, with no swap option.
     */
    public static void addPathLite(final Context context, final MapData mapData, List<List<MyLatLng>> paths, final boolean reduceWeight) {
        try {
            for (List<MyLatLng> path : paths) {
                mapData.addLine(lineOptions(context, path, reduceWeight).withLineOpacity(0.8f), null);
                mapData.addArea(MyLatLng.castLatLng(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PolylineAnnotationOptions lineOptions(final Context context, List<MyLatLng> points, final boolean reduceWeight) {
        return lineOptions(context, points, reduceWeight, false);
    }

    /**
     * Colour comes from the child route colour when swap is true, otherwise from the main route
     * colour. With reduceWeight the points go through castHalfLatLng instead of castLatLng. Width
     * is always MAP_ROUTE_WIDTH, which callers may override afterwards, as addPathsForNav does.
     */
    public static PolylineAnnotationOptions lineOptions(final Context context, List<MyLatLng> points, final boolean reduceWeight, boolean swap) {
        return new PolylineAnnotationOptions()
                .withLineColor(context.getResources().getColor(swap? AppConfig.MAP_ROUTE_CHILD_COLOR: AppConfig.MAP_ROUTE_COLOR))
                .withPoints(reduceWeight ? MyLatLng.castHalfLatLng(points) : MyLatLng.castLatLng(points))
                .withLineWidth(AppConfig.MAP_ROUTE_WIDTH);
    }

    public static void addPathsForNav(final Context context, final MapData mapData, List<List<MyLatLng>> paths) {
        try {
            for (List<MyLatLng> path : paths) {
                mapData.addLine(lineOptions(context, path, false).withLineWidth(AppConfig.MAP_ROUTE_NAV_WIDTH), null);
                mapData.addArea(MyLatLng.castLatLng(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON payload is attached only when title or text is non-null, and a missing one becomes
     * an empty string. A marker with neither carries no data at all. The tag is handed to
     * addSymbol unchanged, so callers pass null to suppress a popup.
     */
    public static void addSimpleMarker(final MapData mapData, final String iconId, final IconAnchor anchor, MyLatLng geo, final String title, final String text, final Object tag) {
        PointAnnotationOptions pao = new PointAnnotationOptions()
                .withPoint(geo.getPoint())
                .withIconImage(iconId)
                .withIconAnchor(anchor);
        if (title != null || text != null) {
            JsonObject data = new JsonObject();
            data.addProperty("name", title == null ? "" : title);
            data.addProperty("snippet", text == null ? "" : text);
            pao = pao.withData(data);
        }
        mapData.addSymbol(pao, tag);
        mapData.addArea(geo.getPoint());
    }

    /**
     * The symbol is added before its icon bitmap is registered under iconId. With a null bitmap
     * the symbol refers to whatever icon already has that id.
     */
    public static void addSimpleMarker(final MapData mapData, final Bitmap marker, final String iconId, MyLatLng geo, final String title, final String text, final Object tag) {
        addSimpleMarker(mapData, iconId, AppConfig.MAP_DRW_ANCHOR, geo, title, text, tag);
        if (marker != null)
            mapData.addIcon(iconId, marker);
    }

    public static void addSimpleMarker(final MapData mapData, final Bitmap marker, final String iconId, MyLatLng geo) {
        addSimpleMarker(mapData, marker, iconId, geo, null, null, null);
    }

    public static void addRouteMarker(final MapData mapData, final Bitmap marker, final String iconId, ContentCategory category, RouteLite route) {
        addSimpleMarker(mapData, marker, iconId, route.getGeo(), route.getTitle(), category.title, route);
    }

    /**
     * Bitmap priority is a rendered release marker, then the category marker loaded from its URL,
     * then the base drawable as a last resort. The icon id follows the same order: "relPage_" plus
     * the page id, the category macro type joined to its slug, or "poi_" plus the content id.
     * Contents sharing a category therefore share one icon. When showPopup is true the tag is the
     * release if given, else the content.
     */
    public static void addChildMarker(final Context context, final MapData mapData, ReleasePage release, ContentLite contentLite, boolean showPopup, boolean swap) {
        ContentCategory cat = contentLite.getCategory();
        Bitmap marker = null;
        if (release != null)
            marker = MyViewHelper.renderMapCustomType(context, release, swap);
        else if (cat != null)
            marker = ViewHelper.getDrawableFromURL(context.getResources(), cat.markerPath).getBitmap();
        if (marker == null)
            marker = BitmapFactory.decodeResource(context.getResources(), AppConfig.MAP_BASE_DRW);
        final String ref = (release != null ? "relPage_" + release.getIdPage() :
                (cat != null ? cat.macroType + cat.slug : "poi_" + contentLite.getId()));
        addSimpleMarker(mapData, marker, ref, contentLite.getGeo(), contentLite.getTitle(), cat != null ? cat.title : null, !showPopup ? null : (release != null ? release : contentLite));
    }

    public static void addWaypointMarker(final Context context, final MapData mapData, GPXParser.Waypoint p, Paint textPaint) {
        // The icon id is "wpt_" plus the description, so waypoints with equal descriptions share
        // one icon id.
        addSimpleMarker(mapData, TextDrawable.getTextMarkerBitmap(context.getResources(), p.description, textPaint), "wpt_" + p.description, p.point);
    }

    public static void addPointMarker(final MapData mapData, final Bitmap marker, final String iconId, PointLite point, boolean showPopup) {
        addSimpleMarker(mapData, marker, iconId, point.getGeo(), point.getTitle(), point.getCategory() != null ? point.getCategory().title : null, !showPopup ? null : point);
    }

    public static void addIssue(final MapData mapData, ContentIssue issue, boolean showPopup) {
        final IssueCategory cat = issue.getCategory();
        // Uses the category title as name and the formatted issue date as snippet. The icon id is
        // per category slug.
        addSimpleMarker(mapData, cat.getMarker().getBitmap(), "issue_" + cat.slug, issue.getGeoPoint(), cat.title, CalendarHelpers.formatDate(issue.getDate()), !showPopup ? null : issue);
    }

    public static void addSuggestion(final MapData mapData, ContentSuggestion suggestion, boolean showPopup) {
        final ContentCategory cat = suggestion.getCategory();
        addSimpleMarker(mapData, cat.getMarker().getBitmap(), "suggestion_" + cat.slug, suggestion.getGeoPoint(), suggestion.getName(), cat.title, !showPopup ? null : suggestion);
    }

    public static void addLayerItem(final MapData mapData, final Bitmap marker, LayerItem item, boolean showPopup) {
        addSimpleMarker(mapData, marker, "layer_" + item.getLayer().slug, item.getGeo(), item.getLabel(), item.getLayer().label, !showPopup ? null : item);
    }
}
