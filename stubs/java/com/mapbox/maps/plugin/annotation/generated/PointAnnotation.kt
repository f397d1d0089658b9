// Stand-in for Mapbox Maps SDK v11 point annotations (com.mapbox.maps.plugin.annotation.generated: PointAnnotation, PointAnnotationOptions, PointAnnotationManager, createPointAnnotationManager).
package com.mapbox.maps.plugin.annotation.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.Annotation
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation(id: String, point: Point, val iconImage: String?, val iconAnchor: IconAnchor?, data: JsonElement?) :
    Annotation<Point>(id, point, data) {
    val point: Point
        get() = geometry
}

class PointAnnotationOptions {
    var point: Point? = null
        private set
    var iconImage: String? = null
        private set
    var iconAnchor: IconAnchor? = null
        private set
    var data: JsonElement? = null
        private set

    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withIconAnchor(iconAnchor: IconAnchor) = apply { this.iconAnchor = iconAnchor }
    fun withData(data: JsonElement) = apply { this.data = data }
}

class PointAnnotationManager(layerId: String) : AnnotationManager(layerId) {
    private val list = ArrayList<PointAnnotation>()
    private var next = 0

    var iconAllowOverlap: Boolean? = null

    val annotations: List<PointAnnotation>
        get() = list.toList()

    fun create(option: PointAnnotationOptions): PointAnnotation {
        val a = PointAnnotation("$layerId-${next++}", option.point!!, option.iconImage, option.iconAnchor, option.data)
        list.add(a)
        return a
    }

    fun deleteAll() = list.clear()
}

/**
 * The manager is only recorded on the plugin. No source or layer is added to the style, and the
 * cluster options are ignored, whereas the library builds its source from them.
 */
fun AnnotationPlugin.createPointAnnotationManager(annotationConfig: AnnotationConfig? = null): PointAnnotationManager =
    PointAnnotationManager(annotationConfig?.layerId ?: "mapbox-android-pointAnnotation-layer").also { managers.add(it) }
