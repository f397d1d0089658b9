/*
 * Wraps a Mapbox MapView placed into a layout's mapPlaceholder frame. It loads map content on a
 * background thread, draws it as point and polyline annotations, and routes taps back to an
 * OnMapCallback. Control runs from initMap to initClean, which gets the MapboxMap once, loads the
 * style and sets up the annotation and location plugins. A loader thread then calls
 * callback.loadMapData and posts the result to the main thread, where processToMap clears the
 * managers and pushDataInMap adds icons, symbols and lines. lastData holds the latest MapData and
 * maps each created annotation to its caller data, which the click handlers read to open info
 * windows.
 */
package it.drabevan.android.midalib.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.gson.JsonElement;
import com.mapbox.bindgen.Expected;
import com.mapbox.common.MapboxOptions;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapInitOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.QueriedRenderedFeature;
import com.mapbox.maps.QueryRenderedFeaturesCallback;
import com.mapbox.maps.RenderedQueryGeometry;
import com.mapbox.maps.RenderedQueryOptions;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.mapbox.maps.plugin.annotation.Annotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions;
import com.mapbox.maps.plugin.attribution.AttributionPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.logo.LogoPlugin;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract because customInitOpts has no body; the public static fields below are shared, mutable
 * defaults that every instance reads when it builds its camera, animations, info windows and click
 * layers.
 */
public abstract class MapViewHelper {

    public static com.mapbox.geojson.Point MAP_DEFAULT_CENTER = com.mapbox.geojson.Point.fromLngLat(9.672874,45.692420);
    public static double MAP_DEFAULT_ZOOM = 10d;
    public static double MAP_USER_ZOOM = 16d;
    public static double MAP_MAX_CENTER_ZOOM = 14;
    /**
     * Duration in milliseconds passed to MapAnimationOptions for camera moves that are not quick.
     */
    public static int EASE_DURATION = 2000;
    /**
     * Layout passed to showViewAnnotation each time an info window opens; it stays 0 until
     * something assigns it.
     */
    public static int INFOW_LAYOUT = 0;

    /**
     * The click query in initAnnotationManager only finds features in layers with these ids, so
     * annotations drawn into other layers are never matched on a tap.
     */
    public static final String SYMBOL_LAYER_ID = "SYMBOLs";
    public static final String LINE_LAYER_ID = "POLYLINEs";

    protected MapView mapView;
    /**
     * Null until initClean first runs; most public methods return early while it is null.
     */
    protected MapboxMap realMap;

    protected MyFuckingMapBoxKotlinHelper kotlinMap;

    protected OnMapCallback callback;
    protected MapData lastData;
    /**
     * The current loader thread; each posted result compares itself with this field, so output
     * from a replaced loader is dropped.
     */
    protected Thread asMap;

    /**
     * Sets the access token globally through MapboxOptions, so call it before constructing any
     * helper that creates a MapView.
     */
    public static void initMap(Context context, String token){
        MapboxOptions.setAccessToken(token);
    }

    public MapViewHelper(Context con, View body, String styleString, OnMapCallback callback, boolean clusterize){
        this(con, body, styleString, callback,null, clusterize);
    }

    /**
     * A non-null onMiniMapClick builds a mini map: the logo and attribution are hidden, and the
     * overridden dispatchTouchEvent sends every touch to that listener instead of to the map.
     */
    public MapViewHelper(Context con, View body, String styleString, OnMapCallback callback, OnMiniMapClick onMiniMapClick, boolean clusterize){
        ((ViewGroup)body.findViewById(R.id.mapPlaceholder)).removeAllViews();
        // initStatic runs before the clusterize flag and style string are stored and before
        // commonInitOpts calls customInitOpts, so a subclass can change the static defaults here.
        initStatic();
        CLUSTER_SYMBOLS = clusterize;
        mapStyleString = styleString;

        boolean miniMap = onMiniMapClick!=null;
        // The anonymous MapView refuses focus: setFocusable always passes false, isFocused reports
        // false and requestFocus fails.
        mapView = new MapView(con,commonInitOpts(con,miniMap)) {
            @Override
            public void setFocusable(boolean focusable) {
                super.setFocusable(false);
            }

            @Override
            public boolean isFocused() {
                return false;
            }

            @Override
            public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
                return false;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // a mini map swallows every touch and reports a lifted finger as a click
                if (miniMap) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        onMiniMapClick.onClick();
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        kotlinMap = new MyFuckingMapBoxKotlinHelper(mapView);

        // On full maps the attribution moves to the top-right corner (TOP | END) with margins of 5
        // on the top and left; on mini maps it is disabled along with the logo.
        LogoPlugin logoPlugin = mapView.getPlugin("MAPBOX_LOGO_PLUGIN_ID");
        logoPlugin.setEnabled(!miniMap);
        if (!miniMap)
        {
            AttributionPlugin attributionPlugin = getKtMap().getAttribution();
            attributionPlugin.setPosition(Gravity.TOP | Gravity.END);
            attributionPlugin.setMarginTop(5);
            attributionPlugin.setMarginBottom(0);
            attributionPlugin.setMarginLeft(5);
            attributionPlugin.setMarginRight(0);
        }
        else
        {
            AttributionPlugin attributionPlugin = getKtMap().getAttribution();
            attributionPlugin.setEnabled(false);
        }

        ((FrameLayout)body.findViewById(R.id.mapPlaceholder)).addView(mapView);
        mapView.setFocusable(false);

        // A default OnMapCallback keeps every later callback call non-null; its defaults load no
        // data and open windows only for symbols that carry data.
        if (callback==null)
            callback = new OnMapCallback();
        this.callback = callback;

        // Pitch and rotate gestures are turned off, so users can only pan and zoom.
        GesturesPlugin gesturesPlugin = GesturesUtils.getGestures(mapView);
        gesturesPlugin.setPitchEnabled(false);
        gesturesPlugin.setRotateEnabled(false);

        lastData = null;
        realMap = null;
        asMap = null;
    }

    private MapInitOptions commonInitOpts(Context con, boolean mini){
        return commonInitOpts(con,MAP_DEFAULT_CENTER, MAP_DEFAULT_ZOOM, mini);
    }

    /**
     * Every map starts with a texture view and the given center and zoom; customInitOpts receives
     * these options, and the MapView uses whatever it returns.
     */
    private MapInitOptions commonInitOpts(Context con, com.mapbox.geojson.Point center, double zoom, boolean mini){
        MapInitOptions opts = new MapInitOptions(con);
        opts.setTextureView(true);
        opts.setCameraOptions(new CameraOptions.Builder()
                .center(center)
                .zoom(zoom)
                .build());
        return customInitOpts(con, mini, opts);
    }

    protected void initStatic(){  }
    protected abstract MapInitOptions customInitOpts(Context con, boolean mini, MapInitOptions opts);

    /**
     * These static helpers act on the layout's placeholder and progress views rather than on an
     * instance, so they can be used before a helper exists.
     */
    public static void setHeight(View body, int h) {
        ViewHelper.setViewHeight(body.findViewById(R.id.mapPlaceholder), h);
    }

    public static void toggleMapFrame(View body, boolean show){
        body.findViewById(R.id.mapPlaceholder).setVisibility(show?View.VISIBLE:View.GONE);
    }

    public static boolean isVisible(View body) {
        return body.findViewById(R.id.mapPlaceholder).getVisibility()==View.VISIBLE;
    }

    public static void toggleMapProgress(View frame, boolean show) {
        // Returns without doing anything when the frame or its mapProgress view is missing.
        if(frame == null || frame.findViewById(R.id.mapProgress) == null) return;
        frame.findViewById(R.id.mapProgress).setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Only the first call creates the MapboxMap, loads the style and sets up the plugins; later
     * calls just run onReady. Nothing runs at all once onDestroy has cleared mapView.
     */
    public void initClean(Runnable onReady){
        if (mapView!=null)
        {
            if (realMap==null) {
                realMap = mapView.getMapboxMap();
                realMap.loadStyle(mapStyleString);
                initAnnotationManager(realMap.getStyle());
                initLocationManager(realMap.getStyle());
            }
            onReady.run();
        }
    }

    /**
     * Enables the location component plugin and turns on its pulsing effect.
     */
    protected void initLocationManager(Style style) {
        LocationComponentPlugin locationComponentPlugin = mapView.getPlugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID");
        locationComponentPlugin.setEnabled(true);
        locationComponentPlugin.setPulsingEnabled(true);
    }

    /**
     * Scans the list in order and returns the first annotation whose id equals id. It returns null
     * when nothing matches or when the scan throws, for example on a null id.
     */
    private <T extends Annotation> T findById(List<T> annotations, String id){
        try
        {
            for (T a : annotations) {
                if (id.equals(a.getId()))
                    return a;
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static int CLUSTER_COLOR = Color.BLACK;
    public static String CLUSTER_LAYER_ID = "CLUSTER";

    /**
     * Registers a click handler that asks the renderer which features lie under the tapped pixel
     * in the symbol, line and cluster layers, and uses only the first result. A symbol or line hit
     * is matched back to its annotation by feature id and handled without closing windows. A
     * cluster hit zooms in one level on the tap and then, like a miss or a failed query, closes
     * all info windows.
     */
    protected void initAnnotationManager(Style style){
        kotlinMap.initMapboxAnnotation(style, point -> {
            realMap.queryRenderedFeatures(RenderedQueryGeometry.valueOf(realMap.pixelForCoordinate(point)),
                    new RenderedQueryOptions(Arrays.asList(SYMBOL_LAYER_ID, LINE_LAYER_ID, CLUSTER_LAYER_ID),null),
                    new QueryRenderedFeaturesCallback() {
                        @Override
                        public void run(Expected<String, List<QueriedRenderedFeature>> called) {

                            if (called.isValue() && !called.getValue().isEmpty()) {

                                QueriedRenderedFeature queried = called.getValue().get(0);

                                String id = queried.getQueriedFeature().getFeature().id();

                                if (queried.getLayers().contains(SYMBOL_LAYER_ID)) {
                                    PointAnnotation pointAnnotation = findById(kotlinMap.getSymMgr().getAnnotations(), id);
                                    symbolClick(pointAnnotation);
                                    return;
                                } else if (queried.getLayers().contains(LINE_LAYER_ID)) {
                                    PolylineAnnotation polylineAnnotation = findById(kotlinMap.getLinMgr().getAnnotations(), id);
                                    lineClick(polylineAnnotation, point);
                                    return;
                                }
                                else if (queried.getLayers().contains(CLUSTER_LAYER_ID)){
                                    zoomIn(point);
                                }
                            }
                            closeAllInfoWindows();
                        }
                    });

            // The listener always reports the click as handled; the outcome is decided later,
            // inside the query callback above.
            return true;
        }, CLUSTER_COLOR, CLUSTER_SYMBOLS);
    }

    /**
     * Set from the constructor's clusterize argument and read only when initAnnotationManager
     * passes it to kotlinMap.
     */
    protected boolean CLUSTER_SYMBOLS = false;

    protected String mapStyleString;

    public void initMap(boolean flyToContent){
        this.initMap(flyToContent,true);
    }

    /**
     * Main entry point for loading content. Each call interrupts any running loader and starts a
     * new one. loadMapData runs off the main thread, and its result is applied on the main looper;
     * the result is null if loadMapData threw.
     */
    public void initMap(boolean flyToContent, boolean closeWindows){
        initClean(() -> {
            if (asMap!=null) {
                asMap.interrupt();
                asMap = null;
            }
            callback.toggleProgress(true);
            asMap = new Thread(() -> {

                MapData md = null;
                try {
                    md = callback.loadMapData(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stops without posting when the helper was destroyed, or never got a map, during
                // loading.
                if (mapView==null || realMap==null)
                    return;

                MapData finalMd = md;
                Thread loader = Thread.currentThread();
                new Handler(getContext().getMainLooper()).post(() -> {
                    // A loader replaced by a later initMap drops its result.
                    if (asMap != loader)
                        return;
                    processToMap(finalMd, closeWindows);

                    asMap = null;
                    // When postLoad returns false and flyToContent is set, the camera fits the
                    // content if lastData has an area and otherwise moves to the user's location.
                    if (!callback.postLoad(this))
                        if (flyToContent) {
                            if (lastData!=null && lastData.area()!=null)
                                centerContent(true);
                            else
                                centerUser();
                        }
                    callback.toggleProgress(false);
                });
            });
            asMap.start();
        });
    }

    /**
     * Looks up the data stored for this annotation when it was pushed; the default callback opens
     * a window only when that data is non-null.
     */
    private void symbolClick(PointAnnotation pointAnnotation) {
        if (lastData==null) return;
        Object data = lastData.placedSymbols.get(pointAnnotation);
        if (callback.onSymbolClick(pointAnnotation, data))
            showInfoWindow(pointAnnotation, pointAnnotation.getPoint(), data);
    }

    /**
     * Works like symbolClick, but the window is placed at the tapped point instead of at an
     * annotation position.
     */
    private void lineClick(PolylineAnnotation polylineAnnotation, Point point) {
        if (lastData==null) return;
        Object data = lastData.placedLines.get(polylineAnnotation);
        if (callback.onLineClick(polylineAnnotation,data))
            showInfoWindow(polylineAnnotation, point, data);
    }

    /**
     * The view of the most recently opened info window.
     */
    protected View calloutView;

    /**
     * For a point annotation the x offset is minus the width of its icon, looked up in lastData by
     * icon image name, so a 48 px wide icon gives an offset of -48. Lines keep a zero offset. The
     * title and snippet come from the annotation's own JSON data, while absData goes to the open
     * and click callbacks.
     */
    protected void showInfoWindow(Annotation annotation, Point point, Object absData) {
        PointF metaPoint = new PointF();
        if (annotation instanceof PointAnnotation) {
            PointAnnotation a = (PointAnnotation) annotation;
            Bitmap myMarkerImage = lastData.getIcon(a.getIconImage());
            if (myMarkerImage != null)
                metaPoint.x = -1 * myMarkerImage.getWidth();
        }
        else if (annotation instanceof PolylineAnnotation){
        }
        calloutView = getKtMap().showViewAnnotation(INFOW_LAYOUT, point, metaPoint);
        populateInfoWindow(calloutView, annotation.getData());

        callback.onInfoWindowOpen(calloutView, absData);
        calloutView.setOnClickListener(view -> {
            callback.onInfoWindowClick(absData);
        });
    }

    /**
     * Reads "name" and "snippet" from a JSON object. An empty or missing value hides its view, and
     * a layout may omit either view id.
     */
    protected void populateInfoWindow(View calloutView, JsonElement data) {
        String title = "", snippet = "";
        if(data!=null && data.isJsonObject()){
            if (data.getAsJsonObject().has("name"))
                title = data.getAsJsonObject().get("name").getAsString();
            if (data.getAsJsonObject().has("snippet"))
                snippet = data.getAsJsonObject().get("snippet").getAsString();
        }

        TextView textView = calloutView.findViewById(R.id.infowindow_title);
        if (textView!=null)
        {
            if (!TextUtils.isEmpty(title))
            {
                textView.setText(title);
                textView.setVisibility(View.VISIBLE);
            }
            else
                textView.setVisibility(View.GONE);
        }

        textView = calloutView.findViewById(R.id.infowindow_description);
        if (textView!=null)
        {
            if (!TextUtils.isEmpty(snippet))
            {
                textView.setText(snippet);
                textView.setVisibility(View.VISIBLE);
            }
            else
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every view annotation, not only the last callout, and then notifies the callback.
     */
    protected void closeAllInfoWindows() {
        getKtMap().getViewMgr().removeAllViewAnnotations();
        callback.onInfoWindowClose();
    }

    /**
     * Replaces everything on the map with md. lastData is set before the checks, so a null md
     * still clears the stored data. Existing symbols and lines are deleted before the new ones are
     * created, and lastData.clean() runs after the push.
     */
    public synchronized void processToMap(MapData md, boolean closeAllInfoWindows) {
        lastData = md;
        if (lastData==null || mapView==null || realMap ==null)
            return;

        if (closeAllInfoWindows)
            closeAllInfoWindows();

        if (kotlinMap.getSymMgr() != null) kotlinMap.getSymMgr().deleteAll();
        if (kotlinMap.getLinMgr() != null) kotlinMap.getLinMgr().deleteAll();

        pushDataInMap(md);

        lastData.clean();
    }


    /**
     * Adds md on top of what is already shown, without deleting anything; the new annotations are
     * recorded in lastData's maps, not in md's. With no current data it does a full processToMap
     * that leaves open windows in place.
     */
    public void appendToMap(MapData md){
        if (lastData!=null)
            pushDataInMap(md);
        else
            processToMap(md, false);
    }

    /**
     * Each icon, symbol and line is added inside its own try block, so one failure is printed and
     * skipped without stopping the rest. An icon whose name is already in the style keeps its
     * first bitmap. Items with null data are drawn but not recorded, so a click on them finds no
     * data.
     */
    private void pushDataInMap(MapData md){
        if (mapView==null || realMap==null ) return;

        Style style = realMap.getStyle();
        for (Pair<String, Bitmap> icon : md.srcIcons) {
            try {
                if (!style.hasStyleImage(icon.first))
                    style.addImage(icon.first, icon.second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for(Pair<PointAnnotationOptions, Object> symbol : md.srcSymbols) {
            try {
                PointAnnotation anno = kotlinMap.getSymMgr().create(symbol.first);
                if (symbol.second != null)
                    lastData.placedSymbols.put(anno, symbol.second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for(Pair<PolylineAnnotationOptions, Object> line : md.srcLines) {
            try {
                PolylineAnnotation anno = kotlinMap.getLinMgr().create(line.first);
                if (line.second != null)
                    lastData.placedLines.put(anno, line.second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null once mapView is null, because the resulting exception is caught.
     */
    public Context getContext() {
        try
        {
            return mapView.getContext();
        }
        catch (Exception e){
            return null;
        }
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapboxMap getRealMap() {
        return realMap;
    }

    public MyFuckingMapBoxKotlinHelper getKtMap() {
        return kotlinMap;
    }

    public CameraState getCameraPosition() {
        if (mapView==null || realMap==null) return null;
        return realMap.getCameraState();
    }

    /**
     * Bounds covered by a camera built from the current center and zoom.
     */
    public CoordinateBounds getVisibleArea() {
        if (mapView==null || realMap==null) return null;
        return realMap.coordinateBoundsForCamera(new CameraOptions.Builder()
                .center(getCameraPosition().getCenter())
                .zoom(getCameraPosition().getZoom())
                .build());
    }

    /**
     * The area from the callback takes precedence, and lastData.area() is used only when the
     * callback returns null. A null area leaves the camera unchanged.
     */
    public void centerContent(boolean quick){
        if (realMap !=null) {
            CoordinateBounds area = callback.getContentArea();
            if (area==null && lastData!=null)
                area = lastData.area();
            centerTo(area, quick);
        }
    }

    public void centerUser() {
        centerUser(MAP_USER_ZOOM);
    }

    /**
     * The camera moves, with animation, only when a last known location arrives. A null location,
     * or any exception thrown while requesting one, leaves the map as it is.
     */
    public void centerUser(double zoom) {
        if (realMap !=null) {
            try {
                LocationEngineHelpers.getLastLocationAsync(getContext(), (loc) -> {
                    if (loc != null) {
                        centerTo(com.mapbox.geojson.Point.fromLngLat(loc.getLongitude(), loc.getLatitude()), zoom, false);
                    }
                });
            } catch (Exception e) {
            }
        }
    }


    /**
     * quick jumps the camera at once; otherwise it eases over EASE_DURATION milliseconds.
     */
    public void centerTo(CameraOptions to, boolean quick){
        if (realMap !=null) {
            if (quick)
                realMap.setCamera(to);
            else
                CameraAnimationsUtils.easeTo(realMap, to, new MapAnimationOptions.Builder().duration(EASE_DURATION).build());
        }
    }

    public void centerTo(com.mapbox.geojson.Point deg, boolean quick){
        centerTo(new CameraOptions.Builder().center(deg).build(),quick);
    }

    public void centerTo(com.mapbox.geojson.Point deg, double zoom, boolean quick){
        centerTo(new CameraOptions.Builder().center(deg).zoom(zoom).build(),quick);
    }

    /**
     * Fits the area's points with padding of 50 on each side and never zooms past
     * MAP_MAX_CENTER_ZOOM, so a tiny area stops at zoom 14. The camera moves only when Mapbox
     * returns a center.
     */
    public void centerTo(CoordinateBounds area, boolean quick){
        if (mapView==null || realMap==null || area == null) return;

        CameraOptions to = realMap.cameraForCoordinates(BBoxHelper.toPoints(area), new CameraOptions.Builder().build(), new EdgeInsets(50D, 50D, 50D, 50D), MAP_MAX_CENTER_ZOOM, new ScreenCoordinate(0D, 0d));

        if (to.getCenter()!=null)
            centerTo(to,quick);
    }

    /**
     * Eases one zoom level in around the current center, using the library's default animation.
     */
    public void zoomIn(){
        if (realMap !=null)
            CameraAnimationsUtils.easeTo(realMap, new CameraOptions.Builder().center(getCameraPosition().getCenter()).zoom(getCameraPosition().getZoom() + 1).build());
    }

    public void zoomOut(){
        if (realMap !=null)
            CameraAnimationsUtils.easeTo(realMap, new CameraOptions.Builder().center(getCameraPosition().getCenter()).zoom(getCameraPosition().getZoom() - 1).build());
    }

    /**
     * Used for cluster taps: centers on the tapped point while stepping one zoom level in.
     */
    public void zoomIn(Point point){
        if (realMap !=null)
            CameraAnimationsUtils.easeTo(realMap, new CameraOptions.Builder().center(point).zoom(getCameraPosition().getZoom() + 1).build());
    }

    /**
     * Only interrupts the thread and leaves asMap set, so a loader that finishes anyway still has
     * its result applied.
     */
    public void abortLoadings() {
        if(asMap != null) asMap.interrupt();
    }

    /**
     * Clearing mapView makes a pending loader result, and most methods, return early.
     */
    public void onDestroy() {
        try
        {
            abortLoadings();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        mapView = null;
    }

    /**
     * Default callbacks that do nothing; subclass and override the ones you need. onSymbolClick
     * and onLineClick decide whether an info window opens, and a postLoad that returns true skips
     * the automatic camera move.
     */
    public static class OnMapCallback {

        public OnMapCallback() { }

        public CoordinateBounds getContentArea(){ return null; }
        public MapData loadMapData(MapViewHelper helper){ return null; }
        public boolean onSymbolClick(PointAnnotation symbol, Object absData){ return absData != null; }
        public boolean onLineClick(PolylineAnnotation line, Object absData){ return false; }
        public void onInfoWindowOpen(View infoWindow, Object absData){  }
        public boolean onInfoWindowClick(Object absData) { return false; }
        public void onInfoWindowClose(){ }
        public boolean postLoad(MapViewHelper helper){ return false; }
        public void toggleProgress(boolean show){ }
    }

    public interface OnMiniMapClick {
        public void onClick();
    }

}
