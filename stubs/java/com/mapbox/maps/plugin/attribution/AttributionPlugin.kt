// Stand-in for Mapbox Maps SDK v11 attribution plugin (com.mapbox.maps.plugin.attribution: AttributionPlugin, MapView.attribution): keeps its settings; shows nothing.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

class AttributionPlugin {
    var enabled = true
    var position = 0
    var marginLeft = 0f
    var marginTop = 0f
    var marginRight = 0f
    var marginBottom = 0f
}

val MapView.attribution: AttributionPlugin
    get() = getPlugin<AttributionPlugin>("MAPBOX_ATTRIBUTION_PLUGIN_ID")
