/*
 * Gathers what is to be drawn on a Mapbox map: polyline and point annotation options, each paired
 * with an arbitrary payload object, plus named icon bitmaps and a bounding area that grows as
 * points are added. The lists and maps are package-private, so classes in this package can use
 * them directly. The area is built with BBoxHelper and can be enlarged by a factor.
 */
package it.drabevan.android.midalib.mapbox;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MapData {

    public final static String PROPERTY_NAME = "name";
    public final static String PROPERTY_SNIPPET = "snippet";

    // mapbox annotation tweak
    List<Pair<PolylineAnnotationOptions, Object>> srcLines = new ArrayList<>();
    List<Pair<PointAnnotationOptions, Object>> srcSymbols = new ArrayList<>();
    List<Pair<String, Bitmap>> srcIcons = new ArrayList<>();

    /**
     * These maps take annotations created on the map back to the payload given with their options.
     */
    Map<PolylineAnnotation, Object> placedLines = new HashMap<>();
    Map<PointAnnotation, Object> placedSymbols = new HashMap<>();

    private CoordinateBounds area = null;

    public MapData() {
        super();
    }

    /**
     * Lines or symbols count as contents, but icons or an area alone do not.
     */
    public boolean hasContents() {
        return !(srcLines.isEmpty() && srcSymbols.isEmpty());
    }

    /**
     * Copies only the options into a new list and drops the payloads. getSymbols, getLines and
     * getIcons instead return the live lists, so changes made through them change this object.
     */
    public List<PointAnnotationOptions> getSimpleSymbols() {
        List<PointAnnotationOptions> ret = new ArrayList<>();
        for (Pair<PointAnnotationOptions, Object> entry : srcSymbols)
            ret.add(entry.first);
        return ret;
    }

    public List<Pair<String, Bitmap>> getIcons() {
        return srcIcons;
    }

    /**
     * Searches by exact name, and the first match wins. A null or empty name gives null.
     */
    public Bitmap getIcon(final String image) {
        if (StringUtils.isEmpty(image))
            return null;

        for (Pair<String, Bitmap> icon : srcIcons) {
            if (icon.first.equals(image))
                return icon.second;
        }

        return null;
    }

    /**
     * Adding a name that already exists appends another entry, which getIcon never reaches.
     */
    public void addIcon(final String image, final Bitmap icon) {
        srcIcons.add(new Pair<>(image, icon));
    }

    public void addSymbol(final PointAnnotationOptions symbol, Object event) {
        srcSymbols.add(new Pair<>(symbol, event));
    }

    public void addSymbols(final List<Pair<PointAnnotationOptions, Object>> symbols) {
        srcSymbols.addAll(symbols);
    }

    public List<Pair<PointAnnotationOptions, Object>> getSymbols() {
        return srcSymbols;
    }

    public void addLine(final PolylineAnnotationOptions line, final Object event) {
        srcLines.add(new Pair<>(line, event));
    }

    public void addLines(final List<Pair<PolylineAnnotationOptions, Object>> lines) {
        srcLines.addAll(lines);
    }

    public List<Pair<PolylineAnnotationOptions, Object>> getLines() {
        return srcLines;
    }

    /**
     * The first point makes a zero-size box, and later points stretch it with extend.
     */
    public void addArea(final Point pt) {
        if (this.area == null)
            this.area = BBoxHelper.forgeBBox(pt);
        else
            this.area = this.area.extend(pt);
    }

    /**
     * An empty list gives null from forgeBBox, so with no area yet the area stays null, and an
     * area already set stays as it is.
     */
    public void addArea(final List<Point> pts) {
        if (this.area == null)
            this.area = BBoxHelper.forgeBBox(pts);
        else if (!pts.isEmpty())
            this.area = this.area.extend(BBoxHelper.forgeBBox(pts));
    }

    public CoordinateBounds area() {
        return this.area;
    }

    /**
     * Uses the factor rule of BBoxHelper.increaseBBox, so 1.2 pushes each side out by 20% of the
     * span. With no area yet, the area stays null.
     */
    public void increaseAreaBy(final float percentage) {
        this.area = BBoxHelper.increaseBBox(this.area, percentage);
    }

    /**
     * Only the line and symbol lists are cleared and dropped. After this, hasContents,
     * getSimpleSymbols and the line and symbol methods throw NullPointerException.
     */
    protected void clean() {
        srcLines.clear();
        srcLines = null;
        srcSymbols.clear();
        srcSymbols = null;
    }
}
