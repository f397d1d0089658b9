// Stand-in for Mapbox Maps SDK v11 view annotations (com.mapbox.maps.viewannotation: ViewAnnotationManager and the viewAnnotationOptions DSL): inflated views are added to the MapView at the geometry's pixel.
package com.mapbox.maps.viewannotation

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions

class ViewAnnotationManager(private val mapView: MapView) {
    private val views = LinkedHashMap<View, ViewAnnotationOptions>()

    /** Inflates the layout into the MapView; its top-left corner sits on the geometry's pixel plus the first anchor's offsets. */
    fun addViewAnnotation(resId: Int, options: ViewAnnotationOptions): View {
        val view = LayoutInflater.from(mapView.context).inflate(resId, mapView, false)
        views[view] = options
        place(view, options)
        mapView.addView(view)
        return view
    }

    fun removeAllViewAnnotations() {
        views.keys.forEach { mapView.removeView(it) }
        views.clear()
    }

    val annotations: Map<View, ViewAnnotationOptions>
        get() = views

    /** Called by MapboxMap when the camera moves. */
    fun updatePositions() {
        views.forEach { (view, options) -> place(view, options) }
    }

    private fun place(view: View, options: ViewAnnotationOptions) {
        val point = options.annotatedGeometry as? Point ?: return
        val pixel = mapView.mapboxMap.pixelForCoordinate(point)
        val anchor = options.variableAnchors?.firstOrNull()
        val params = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.TOP or Gravity.START
        params.leftMargin = (pixel.x + (anchor?.offsetX ?: 0.0)).toInt()
        params.topMargin = (pixel.y + (anchor?.offsetY ?: 0.0)).toInt()
        view.layoutParams = params
    }
}

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
    ViewAnnotationOptions.Builder().apply(block).build()

fun ViewAnnotationOptions.Builder.geometry(geometry: Geometry): ViewAnnotationOptions.Builder = annotatedGeometry(geometry)

fun ViewAnnotationOptions.Builder.annotationAnchors(block: ViewAnnotationAnchorConfig.Builder.() -> Unit): ViewAnnotationOptions.Builder =
    variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().apply(block).build()))
