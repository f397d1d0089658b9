// Stand-in for Mapbox Maps SDK v11 MapView (com.mapbox.maps): a plain FrameLayout with a MapboxMap and plugins; a tap at x,y clicks the map at that coordinate. Draws no tiles.
package com.mapbox.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.attribution.AttributionPlugin;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.logo.LogoPlugin;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;
import com.mapbox.maps.plugin.viewport.ViewportPlugin;
import com.mapbox.maps.viewannotation.ViewAnnotationManager;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {
	private final MapboxMap mapboxMap;
	private final ViewAnnotationManager viewAnnotationManager;
	private final Map<String, Object> plugins = new HashMap<>();
	private float tapX = Float.NaN, tapY = Float.NaN;

	public MapView(Context context, MapInitOptions options) {
		super(context);
		setBackgroundColor(Color.rgb(232, 228, 216));
		mapboxMap = new MapboxMap(this, options);
		viewAnnotationManager = new ViewAnnotationManager(this);
		plugins.put("MAPBOX_LOGO_PLUGIN_ID", new LogoPlugin());
		plugins.put("MAPBOX_ATTRIBUTION_PLUGIN_ID", new AttributionPlugin());
		plugins.put("MAPBOX_COMPASS_PLUGIN_ID", new CompassPlugin());
		plugins.put("MAPBOX_SCALEBAR_PLUGIN_ID", new ScaleBarPlugin());
		plugins.put("MAPBOX_GESTURES_PLUGIN_ID", new GesturesPlugin());
		plugins.put("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID", new LocationComponentPlugin());
		plugins.put("MAPBOX_ANNOTATION_PLUGIN_ID", new AnnotationPlugin(this));
		plugins.put("MAPBOX_VIEWPORT_PLUGIN_ID", new ViewportPlugin(this));
	}

	public MapboxMap getMapboxMap() {
		return mapboxMap;
	}

	public ViewAnnotationManager getViewAnnotationManager() {
		return viewAnnotationManager;
	}

	@SuppressWarnings("unchecked")
	public <T> T getPlugin(String id) {
		return (T) plugins.get(id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP counts as a tap, even at the end of a drag, and no drag or pinch moves
		// the camera, whereas the library's gestures plugin pans and zooms the map.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			tapX = event.getX();
			tapY = event.getY();
			performClick();
		}
		return true;
	}

	/** Clicks the map at the last tap, or at the camera center when called without a touch. */
	@Override
	public boolean performClick() {
		super.performClick();
		com.mapbox.geojson.Point at = Float.isNaN(tapX) ? mapboxMap.getCameraState().getCenter()
				: mapboxMap.coordinateForPixel(new ScreenCoordinate(tapX, tapY));
		tapX = tapY = Float.NaN;
		mapboxMap.dispatchClick(at);
		return true;
	}
}
