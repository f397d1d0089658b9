// Stand-in for Mapbox Maps SDK v11 viewport plugin (com.mapbox.maps.plugin.viewport: ViewportPlugin, ViewportState, FollowPuckViewportState, MapView.viewport): a transition only applies the state's zoom.
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions

interface ViewportState

class FollowPuckViewportState(val options: FollowPuckViewportStateOptions) : ViewportState

class ViewportPlugin(private val mapView: MapView) {
    var status: ViewportState? = null
        private set

    fun makeFollowPuckViewportState(options: FollowPuckViewportStateOptions) = FollowPuckViewportState(options)

    fun transitionTo(targetState: ViewportState) {
        status = targetState
        if (targetState is FollowPuckViewportState)
            targetState.options.zoom?.let { mapView.mapboxMap.setCamera(CameraOptions.Builder().zoom(it).build()) }
    }
}

val MapView.viewport: ViewportPlugin
    get() = getPlugin<ViewportPlugin>("MAPBOX_VIEWPORT_PLUGIN_ID")
