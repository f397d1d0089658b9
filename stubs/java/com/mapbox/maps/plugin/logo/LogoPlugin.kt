// Stand-in for Mapbox Maps SDK v11 logo plugin (com.mapbox.maps.plugin.logo.LogoPlugin): keeps its setting; shows nothing.
package com.mapbox.maps.plugin.logo

class LogoPlugin {
    var enabled = true
}
