// Stand-in for Mapbox Maps SDK v11 viewport data (com.mapbox.maps.plugin.viewport.data: FollowPuckViewportStateOptions, FollowPuckViewportStateBearing).
package com.mapbox.maps.plugin.viewport.data

import com.mapbox.maps.EdgeInsets

sealed class FollowPuckViewportStateBearing {
    object SyncWithLocationPuck : FollowPuckViewportStateBearing()
}

class FollowPuckViewportStateOptions private constructor(
    val padding: EdgeInsets?,
    val zoom: Double?,
    val bearing: FollowPuckViewportStateBearing?,
    val pitch: Double?
) {
    /**
     * Unset builder fields stay null here, unlike the Mapbox builder, which fills in defaults.
     */
    class Builder {
        private var padding: EdgeInsets? = null
        private var zoom: Double? = null
        private var bearing: FollowPuckViewportStateBearing? = null
        private var pitch: Double? = null

        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: FollowPuckViewportStateBearing?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = FollowPuckViewportStateOptions(padding, zoom, bearing, pitch)
    }
}
