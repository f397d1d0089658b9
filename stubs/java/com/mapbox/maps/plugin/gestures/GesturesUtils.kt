// Stand-in for Mapbox Maps SDK v11 gestures plugin (com.mapbox.maps.plugin.gestures: GesturesPlugin, OnMapClickListener, MapView.gestures, MapboxMap.addOnMapClickListener).
@file:JvmName("GesturesUtils")

package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

/**
 * Holds only two flags, unlike the many settings of the Mapbox gestures plugin.
 */
class GesturesPlugin {
    var pitchEnabled = true
    var rotateEnabled = true
}

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

val MapView.gestures: GesturesPlugin
    get() = getPlugin<GesturesPlugin>("MAPBOX_GESTURES_PLUGIN_ID")

fun MapboxMap.addOnMapClickListener(onMapClickListener: OnMapClickListener) {
    clickListeners.add(onMapClickListener)
}
