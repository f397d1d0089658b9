// Stand-in for Mapbox Maps SDK v11 camera value types (com.mapbox.maps: MapInitOptions, CameraOptions, CameraState, EdgeInsets, ScreenCoordinate, CoordinateBounds, CameraChanged, Projection, ImageHolder).
package com.mapbox.maps

import android.content.Context
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class MapInitOptions(val context: Context) {
    var textureView = false
    var cameraOptions: CameraOptions? = null
}

/**
 * Only center and zoom exist here, whereas the library's CameraOptions also has bearing, pitch,
 * padding and anchor.
 */
class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}

class CameraState(val center: Point, val padding: EdgeInsets, val zoom: Double, val bearing: Double, val pitch: Double)

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun north() = northeast.latitude()
    fun south() = southwest.latitude()
    fun east() = northeast.longitude()
    fun west() = southwest.longitude()
    fun northwest(): Point = Point.fromLngLat(west(), north())
    fun southeast(): Point = Point.fromLngLat(east(), south())
    fun latitudeSpan() = abs(north() - south())
    fun longitudeSpan() = abs(east() - west())
    fun center(): Point = Point.fromLngLat((west() + east()) / 2, (south() + north()) / 2)

    fun extend(area: CoordinateBounds) = extend(area.southwest).extend(area.northeast)

    fun extend(point: Point) = CoordinateBounds(
        Point.fromLngLat(min(west(), point.longitude()), min(south(), point.latitude())),
        Point.fromLngLat(max(east(), point.longitude()), max(north(), point.latitude())))

    /**
     * Both contains and intersects ignore wrappedCoordinates and expect west not to exceed east,
     * so bounds that cross the antimeridian contain no point here, whereas the library uses the
     * flag to wrap longitudes.
     */
    fun contains(point: Point, wrappedCoordinates: Boolean) =
        point.latitude() in south()..north() && point.longitude() in west()..east()

    fun intersects(area: CoordinateBounds, wrappedCoordinates: Boolean) =
        area.south() <= north() && area.north() >= south() && area.west() <= east() && area.east() >= west()

    companion object {
        @JvmStatic
        fun singleton(point: Point) = CoordinateBounds(point, point)
    }
}

class CameraChanged(val cameraState: CameraState)

fun interface CameraChangedCallback {
    fun run(cameraChanged: CameraChanged)
}

object Projection {
    /** Web-Mercator with 512 px tiles, as the map uses. */
    @JvmStatic
    fun getMetersPerPixelAtLatitude(latitude: Double, zoom: Double) =
        cos(latitude * PI / 180) * 2 * PI * 6378137.0 / (512 * 2.0.pow(zoom))
}

class ImageHolder private constructor(val drawableId: Int) {
    companion object {
        @JvmStatic
        fun from(drawableId: Int) = ImageHolder(drawableId)
    }
}
