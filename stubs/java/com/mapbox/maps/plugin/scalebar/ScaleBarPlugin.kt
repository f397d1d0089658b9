// Stand-in for Mapbox Maps SDK v11 scale bar plugin (com.mapbox.maps.plugin.scalebar: ScaleBarPlugin, MapView.scalebar): keeps its settings; shows nothing.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarPlugin {
    var enabled = true
    var marginTop = 0f
}

val MapView.scalebar: ScaleBarPlugin
    get() = getPlugin<ScaleBarPlugin>("MAPBOX_SCALEBAR_PLUGIN_ID")
