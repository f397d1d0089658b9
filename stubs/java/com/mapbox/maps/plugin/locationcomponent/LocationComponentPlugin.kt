// Stand-in for Mapbox Maps SDK v11 location component (com.mapbox.maps.plugin.locationcomponent: LocationComponentPlugin, MapView.location): keeps its settings; draws no puck.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing

class LocationComponentPlugin {
    var enabled = false
    var pulsingEnabled = false
    var puckBearing = PuckBearing.HEADING
    var puckBearingEnabled = false
    var locationPuck: LocationPuck = LocationPuck2D()
}

val MapView.location: LocationComponentPlugin
    get() = getPlugin<LocationComponentPlugin>("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID")
