// Stand-in for Mapbox Maps SDK v11 annotation plugin core (com.mapbox.maps.plugin.annotation: Annotation, AnnotationManager, AnnotationConfig, AnnotationSourceOptions, ClusterOptions, AnnotationPlugin, MapView.annotations).
package com.mapbox.maps.plugin.annotation

import com.google.gson.JsonElement
import com.mapbox.geojson.Geometry
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.expressions.generated.Expression

abstract class Annotation<T : Geometry>(val id: String, val geometry: T, val data: JsonElement?)

abstract class AnnotationManager(val layerId: String)

class AnnotationConfig(val layerId: String? = null, val annotationSourceOptions: AnnotationSourceOptions? = null)

class AnnotationSourceOptions(val clusterOptions: ClusterOptions? = null)

class ClusterOptions(
    val circleRadiusExpression: Expression? = null,
    val textColor: Int? = null,
    val textSize: Double = 12.0,
    val clusterMaxZoom: Long = 14,
    val colorLevels: List<Pair<Int, Int>> = listOf()
)

/** Holds the managers created on this MapView (MapboxMap queries them). */
class AnnotationPlugin(val mapView: MapView) {
    val managers = ArrayList<AnnotationManager>()
}

val MapView.annotations: AnnotationPlugin
    get() = getPlugin<AnnotationPlugin>("MAPBOX_ANNOTATION_PLUGIN_ID")
