// Stand-in for Mapbox Maps SDK v11 compass plugin (com.mapbox.maps.plugin.compass: CompassPlugin, MapView.compass): keeps its settings; shows nothing.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    var enabled = true
}

val MapView.compass: CompassPlugin
    get() = getPlugin<CompassPlugin>("MAPBOX_COMPASS_PLUGIN_ID")
