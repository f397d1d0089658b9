// Stand-in for Mapbox Maps SDK v11 MapboxMap (com.mapbox.maps): keeps camera, style and listeners, does plain Web-Mercator math (512 px tiles), answers queryRenderedFeatures from the point annotations near a screen point. Draws nothing.
package com.mapbox.maps

import com.google.gson.JsonObject
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapboxMap(private val mapView: MapView, options: MapInitOptions) {
    private var center: Point = options.cameraOptions?.center ?: Point.fromLngLat(0.0, 0.0)
    private var zoom: Double = options.cameraOptions?.zoom ?: 0.0
    private val cameraCallbacks = ArrayList<CameraChangedCallback>()
    private val cameraListeners = ArrayList<OnCameraChangeListener>()

    /** Filled by the extension MapboxMap.addOnMapClickListener. */
    val clickListeners = ArrayList<OnMapClickListener>()

    var style = Style("")
        private set

    /**
     * Padding, bearing and pitch are always zero here, because the camera keeps only center and
     * zoom, whereas the library reports the map's real values.
     */
    val cameraState: CameraState
        get() = CameraState(center, EdgeInsets(0.0, 0.0, 0.0, 0.0), zoom, 0.0, 0.0)

    /**
     * Only the URI is stored here: nothing is fetched and no layers come from it, whereas the
     * library loads the style asynchronously.
     */
    fun loadStyle(style: String) {
        this.style = Style(style)
    }

    /**
     * Only the annotation managers' layers are listed, each as a symbol layer, whereas the library
     * lists every layer of the loaded style.
     */
    fun getStyleLayers(): List<StyleObjectInfo> = annotations().managers.map { StyleObjectInfo(it.layerId, "symbol") }

    fun isGestureInProgress() = false

    /** Sets center/zoom at once, moves the view annotations, then calls every camera listener. */
    fun setCamera(camera: CameraOptions) {
        camera.center?.let { center = it }
        camera.zoom?.let { zoom = it }
        mapView.viewAnnotationManager.updatePositions()
        val changed = CameraChanged(cameraState)
        cameraCallbacks.toList().forEach { it.run(changed) }
        cameraListeners.toList().forEach { it.onCameraChanged(CameraChangedEventData(System.currentTimeMillis(), null)) }
    }

    fun subscribeCameraChanged(callback: CameraChangedCallback) {
        cameraCallbacks.add(callback)
    }

    fun addOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraListeners.add(listener)
    }

    /** Calls the map click listeners in order until one returns true (the MapView does this on a tap). */
    fun dispatchClick(point: Point): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    private fun width() = if (mapView.width > 0) mapView.width.toDouble() else 512.0
    private fun height() = if (mapView.height > 0) mapView.height.toDouble() else 512.0
    private fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

    private fun project(point: Point, worldSize: Double): DoubleArray {
        val lat = min(max(point.latitude(), -85.05112878), 85.05112878) * PI / 180
        return doubleArrayOf((point.longitude() + 180) / 360 * worldSize, (1 - ln(tan(PI / 4 + lat / 2)) / PI) / 2 * worldSize)
    }

    private fun unproject(x: Double, y: Double, worldSize: Double): Point =
        Point.fromLngLat(x / worldSize * 360 - 180, atan(sinh(PI * (1 - 2 * y / worldSize))) * 180 / PI)

    private fun toScreen(point: Point, center: Point, zoom: Double): ScreenCoordinate {
        val ws = worldSize(zoom)
        val p = project(point, ws)
        val c = project(center, ws)
        return ScreenCoordinate(p[0] - c[0] + width() / 2, p[1] - c[1] + height() / 2)
    }

    private fun toPoint(pixel: ScreenCoordinate, center: Point, zoom: Double): Point {
        val ws = worldSize(zoom)
        val c = project(center, ws)
        return unproject(pixel.x - width() / 2 + c[0], pixel.y - height() / 2 + c[1], ws)
    }

    fun pixelForCoordinate(coordinate: Point) = toScreen(coordinate, center, zoom)

    fun coordinateForPixel(pixel: ScreenCoordinate) = toPoint(pixel, center, zoom)

    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val c = camera.center ?: center
        val z = camera.zoom ?: zoom
        return CoordinateBounds(toPoint(ScreenCoordinate(0.0, height()), c, z), toPoint(ScreenCoordinate(width(), 0.0), c, z))
    }

    /** Center and zoom that fit the coordinates inside the padded view, zoom capped at maxZoom; no center for an empty list. */
    fun cameraForCoordinates(coordinates: List<Point>, camera: CameraOptions, coordinatesPadding: EdgeInsets?, maxZoom: Double?, offset: ScreenCoordinate?): CameraOptions {
        // The camera and offset arguments are ignored here, so bearing and pitch play no part in
        // the fit, unlike in the library.
        if (coordinates.isEmpty()) return CameraOptions.Builder().build()
        val pts = coordinates.map { project(it, 512.0) }
        val minX = pts.minOf { it[0] }
        val maxX = pts.maxOf { it[0] }
        val minY = pts.minOf { it[1] }
        val maxY = pts.maxOf { it[1] }
        val pad = coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val w = max(1.0, width() - pad.left - pad.right)
        val h = max(1.0, height() - pad.top - pad.bottom)
        val z = min(min(log2(w / max(maxX - minX, 1e-9)), log2(h / max(maxY - minY, 1e-9))), maxZoom ?: 22.0).coerceIn(0.0, 22.0)
        val scale = 2.0.pow(z)
        val cx = (minX + maxX) / 2 + (pad.right - pad.left) / 2 / scale
        val cy = (minY + maxY) / 2 + (pad.bottom - pad.top) / 2 / scale
        return CameraOptions.Builder().center(unproject(cx, cy, 512.0)).zoom(z).build()
    }

    /**
     * Answers at once: the point annotations (of the asked layers) within 24 dp of the screen point, nearest first, each as a
     * Feature with the annotation's point, its id as feature id and its data under "custom_data".
     */
    fun queryRenderedFeatures(geometry: RenderedQueryGeometry, options: RenderedQueryOptions, callback: QueryRenderedFeaturesCallback) {
        // options.filter is ignored and only point annotations can be hit here, whereas the
        // library tests every rendered feature against the filter.
        val at = geometry.screenCoordinate
        val radius = 24 * mapView.resources.displayMetrics.density
        val hits = ArrayList<Pair<Double, QueriedRenderedFeature>>()
        for (manager in annotations().managers) {
            if (manager !is PointAnnotationManager || options.layerIds?.contains(manager.layerId) == false) continue
            for (a in manager.annotations) {
                val p = pixelForCoordinate(a.point)
                val d = hypot(p.x - at.x, p.y - at.y)
                if (d > radius) continue
                val properties = JsonObject()
                a.data?.let { properties.add("custom_data", it) }
                val feature = Feature.fromGeometry(a.point, properties, a.id)
                hits.add(d to QueriedRenderedFeature(QueriedFeature(feature, manager.layerId), listOf(manager.layerId)))
            }
        }
        callback.run(Expected.value(hits.sortedBy { it.first }.map { it.second }))
    }

    private fun annotations() = mapView.getPlugin<AnnotationPlugin>("MAPBOX_ANNOTATION_PLUGIN_ID")
}
