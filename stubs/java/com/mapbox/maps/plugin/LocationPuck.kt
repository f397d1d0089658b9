// Stand-in for Mapbox Maps SDK v11 location puck types (com.mapbox.maps.plugin: LocationPuck, LocationPuck2D, PuckBearing).
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

sealed class LocationPuck

class LocationPuck2D(
    val topImage: ImageHolder? = null,
    val bearingImage: ImageHolder? = null,
    val shadowImage: ImageHolder? = null
) : LocationPuck()

enum class PuckBearing { HEADING, COURSE }
