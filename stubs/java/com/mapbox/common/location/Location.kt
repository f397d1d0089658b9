// Stand-in for Mapbox Common location service (com.mapbox.common.location: Location, requests, LocationServiceFactory, DeviceLocationProvider): the device provider relays the platform's GPS provider (android.location.LocationManager).
package com.mapbox.common.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.bindgen.Expected

/**
 * Only latitude, longitude and timestamp are carried here, whereas the library's Location also has
 * fields such as altitude, bearing, speed and accuracy; convert drops them.
 */
class Location(val latitude: Double, val longitude: Double, val timestamp: Long)

enum class AccuracyLevel { PASSIVE, LOWEST, LOW, MEDIUM, HIGH, HIGHEST }

class IntervalSettings private constructor(val interval: Long?, val minimumInterval: Long?, val maximumInterval: Long?) {
    class Builder {
        private var interval: Long? = null
        private var minimumInterval: Long? = null
        private var maximumInterval: Long? = null

        fun interval(interval: Long?) = apply { this.interval = interval }
        fun minimumInterval(minimumInterval: Long?) = apply { this.minimumInterval = minimumInterval }
        fun maximumInterval(maximumInterval: Long?) = apply { this.maximumInterval = maximumInterval }
        fun build() = IntervalSettings(interval, minimumInterval, maximumInterval)
    }
}

class LocationProviderRequest private constructor(val interval: IntervalSettings?, val displacement: Float?, val accuracy: AccuracyLevel?) {
    class Builder {
        private var interval: IntervalSettings? = null
        private var displacement: Float? = null
        private var accuracy: AccuracyLevel? = null

        fun interval(interval: IntervalSettings?) = apply { this.interval = interval }
        fun displacement(displacement: Float?) = apply { this.displacement = displacement }
        fun accuracy(accuracy: AccuracyLevel?) = apply { this.accuracy = accuracy }
        fun build() = LocationProviderRequest(interval, displacement, accuracy)
    }
}

class LocationError(val message: String)

fun interface GetLocationCallback {
    fun run(location: Location?)
}

object LocationServiceFactory {
    @JvmStatic
    fun getOrCreate() = LocationService()
}

class LocationService {
    /**
     * The request is ignored here, whereas the library configures the provider from the request's
     * interval, displacement and accuracy.
     */
    fun getDeviceLocationProvider(request: LocationProviderRequest?): Expected<LocationError, DeviceLocationProvider> =
        Expected.value(DeviceLocationProvider())
}

/** Reads and follows LocationManager.GPS_PROVIDER of the running application (no permission: nothing is delivered). */
class DeviceLocationProvider {
    private val listeners = HashMap<LocationObserver, LocationListener>()

    private fun manager(): LocationManager? {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        return app?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    private fun convert(l: android.location.Location) = Location(l.latitude, l.longitude, l.time)

    /** Adding the same observer again changes nothing. */
    fun addLocationObserver(observer: LocationObserver) {
        if (listeners.containsKey(observer)) return
        val listener = LocationListener { observer.onLocationUpdateReceived(listOf(convert(it))) }
        try {
            manager()?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            listeners[observer] = listener
        } catch (e: SecurityException) {
        }
    }

    fun removeLocationObserver(observer: LocationObserver) {
        listeners.remove(observer)?.let { manager()?.removeUpdates(it) }
    }

    /** Answers at once with the last known GPS location, or null. */
    fun getLastLocation(callback: GetLocationCallback) {
        val last = try {
            manager()?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
        callback.run(last?.let { convert(it) })
    }
}
