/*
 * Wraps a Mapbox MapView with helpers for annotations, the location puck and a camera that follows
 * the user. initMapboxAnnotation must run first, because it creates the view, polyline and point
 * annotation managers that the other code reaches through non-null assertions. The two overloads
 * of initMapboxAnnotation differ only in whether point annotations are clustered. The other
 * helpers act on the map view's location, viewport and ornament plugins directly.
 */
package it.drabevan.android.midalib.mapbox

import android.graphics.Color
import android.graphics.PointF
import android.view.View

import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationSourceOptions
import com.mapbox.maps.plugin.annotation.ClusterOptions
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.viewport
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import com.mapbox.maps.viewannotation.annotationAnchors
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions

class MyFuckingMapBoxKotlinHelper(val mapView: MapView) {

    /**
     * These stay null until initMapboxAnnotation sets them, so earlier use of them throws.
     */
    var linMgr: PolylineAnnotationManager? = null
    var symMgr: PointAnnotationManager? = null
    var viewMgr : ViewAnnotationManager? = null

    fun showViewAnnotation(id: Int, point: Point, offsets: PointF) : View {
        // Every view annotation on the manager is removed first, so only the one added here
        // remains.
        viewMgr!!.removeAllViewAnnotations()
        return viewMgr!!.addViewAnnotation(id, viewAnnotationOptions {
            allowOverlapWithPuck(true)
            allowOverlap(true)
            geometry(point)
            annotationAnchors {
                // The view's top-left corner is pinned to the point and then shifted by the given
                // offsets, converted from float to double.
                anchor(
                    ViewAnnotationAnchor.TOP_LEFT)
                offsetX(offsets.x.toDouble())
                offsetY(offsets.y.toDouble())
            }
        })
    }


    fun startFollowLocation(pitch: Double, zoom: Double) {
        // The puck's bearing follows the device heading, and the viewport below syncs its bearing
        // with the puck, so the map rotates with the heading.
        mapView.location.puckBearing = PuckBearing.HEADING
        mapView.location.puckBearingEnabled = true

        val compass = mapView.compass
        compass.enabled = false

        val viewport = mapView.viewport
        val followPuckViewportState = viewport.makeFollowPuckViewportState(
            FollowPuckViewportStateOptions.Builder()
                .pitch(pitch)
                .zoom(zoom)
                .bearing(FollowPuckViewportStateBearing.SyncWithLocationPuck)
                .padding(EdgeInsets(200.0 * mapView.resources.displayMetrics.density,0.0,0.0,0.0))
                .build())

        // The camera reaches the follow state through a transition rather than a jump.
        mapView.viewport.transitionTo(followPuckViewportState)
    }

    fun customizePuck(bgR: Int, markerR: Int) {
        // Both arguments are image resource ids: the marker is drawn on top and the background as
        // the puck's shadow image.
        mapView.location.locationPuck = LocationPuck2D(
            topImage = ImageHolder.from(markerR),
            shadowImage = ImageHolder.from(bgR))
    }

    val scaleBar: ScaleBarPlugin
        get() = mapView.scalebar

    val attribution: AttributionPlugin
        get() = mapView.attribution

    fun initMapboxAnnotation(style: Style?, mapClick: OnMapClickListener) {
        // This overload uses no clustering, so the colour 0 passed along is never read.
        initMapboxAnnotation(style, mapClick, 0, false)
    }

    fun initMapboxAnnotation(style: Style?, mapClick: OnMapClickListener, clusterBgColor : Int, clusterEnabled : Boolean) {

        // Read first so that showViewAnnotation has a manager once setup is done.
        viewMgr = mapView.viewAnnotationManager

        mapView.mapboxMap.addOnMapClickListener(mapClick)
        // Polylines get their own layer named by a fixed id, separate from the point layer.
        linMgr = mapView.annotations.createPolylineAnnotationManager(AnnotationConfig(layerId = "POLYLINEs"))

        if (clusterEnabled) {
            // A single colour level at threshold 0 gives every cluster the same background colour.
            // Clusters use a 14-unit circle radius, and clustering stops above zoom 14.
            symMgr = mapView.annotations.createPointAnnotationManager(AnnotationConfig(layerId = "SYMBOLs",
            annotationSourceOptions = AnnotationSourceOptions(clusterOptions = ClusterOptions(
                circleRadiusExpression = literal(14.0),
                textColor = Color.WHITE,
                textSize = 12.0,
                clusterMaxZoom = 14,
                colorLevels = listOf(Pair(0, clusterBgColor))))))
            // Point icons may overlap, so none are hidden when they collide.
            symMgr!!.iconAllowOverlap = true


            // Remember the id of the layer that draws the cluster circles
            mapView.mapboxMap.getStyleLayers().find { it.id.contains("cluster-circle", true) }?.let {
                // The match ignores case, and if no layer matches, the shared field keeps its
                // earlier value.
                MapViewHelper.CLUSTER_LAYER_ID = it.id
            }
        } else {
            // This is the same point layer as above, but without cluster options.
            symMgr = mapView.annotations.createPointAnnotationManager(AnnotationConfig(layerId = "SYMBOLs"))
            symMgr!!.iconAllowOverlap = true
        }
    }
}
