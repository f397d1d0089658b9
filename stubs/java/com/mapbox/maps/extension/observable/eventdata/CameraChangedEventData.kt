// Stand-in for Mapbox Maps SDK CameraChangedEventData (com.mapbox.maps.extension.observable.eventdata).
package com.mapbox.maps.extension.observable.eventdata

class CameraChangedEventData(val begin: Long, val end: Long?)
