// Stand-in for Mapbox Maps SDK v11 polyline annotations (com.mapbox.maps.plugin.annotation.generated: PolylineAnnotation, PolylineAnnotationOptions, PolylineAnnotationManager, createPolylineAnnotationManager).
package com.mapbox.maps.plugin.annotation.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.Annotation
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Annotations here are only held in a list that create appends to and deleteAll clears, whereas
 * the Mapbox manager also renders them on its map layer.
 */
class PolylineAnnotation(id: String, points: List<Point>, val lineColor: Int?, val lineWidth: Double?, val lineOpacity: Double?, data: JsonElement?) :
    Annotation<LineString>(id, LineString.fromLngLats(points), data) {
    val points: List<Point>
        get() = geometry.coordinates()
}

class PolylineAnnotationOptions {
    var points: List<Point> = listOf()
        private set
    var lineColor: Int? = null
        private set
    var lineWidth: Double? = null
        private set
    var lineOpacity: Double? = null
        private set

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(lineColor: Int) = apply { this.lineColor = lineColor }
    fun withLineWidth(lineWidth: Double) = apply { this.lineWidth = lineWidth }
    fun withLineOpacity(lineOpacity: Double) = apply { this.lineOpacity = lineOpacity }
}

class PolylineAnnotationManager(layerId: String) : AnnotationManager(layerId) {
    private val list = ArrayList<PolylineAnnotation>()
    private var next = 0

    val annotations: List<PolylineAnnotation>
        get() = list.toList()

    fun create(option: PolylineAnnotationOptions): PolylineAnnotation {
        val a = PolylineAnnotation("$layerId-${next++}", option.points, option.lineColor, option.lineWidth, option.lineOpacity, null)
        list.add(a)
        return a
    }

    fun deleteAll() = list.clear()
}

fun AnnotationPlugin.createPolylineAnnotationManager(annotationConfig: AnnotationConfig? = null): PolylineAnnotationManager =
    PolylineAnnotationManager(annotationConfig?.layerId ?: "mapbox-android-polylineAnnotation-layer").also { managers.add(it) }
