// Stand-in for Mapbox Maps SDK OnCameraChangeListener (com.mapbox.maps.plugin.delegates.listeners).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData

fun interface OnCameraChangeListener {
    fun onCameraChanged(eventData: CameraChangedEventData)
}
