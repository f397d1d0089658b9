// Stand-in for Mapbox Common offline tile store (com.mapbox.common.TileStore and its options/callbacks): loads finish at once on the main looper; regions are kept in memory.
package com.mapbox.common

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Geometry

enum class NetworkRestriction { NONE, DISALLOW_EXPENSIVE, DISALLOW_ALL }

class TilesetDescriptor(val styleURI: String, val minZoom: Byte, val maxZoom: Byte)

class TileRegionLoadOptions private constructor(
    val geometry: Geometry?,
    val descriptors: List<TilesetDescriptor>?,
    val acceptExpired: Boolean,
    val networkRestriction: NetworkRestriction
) {
    class Builder {
        private var geometry: Geometry? = null
        private var descriptors: List<TilesetDescriptor>? = null
        private var acceptExpired = false
        private var networkRestriction = NetworkRestriction.NONE

        fun geometry(geometry: Geometry?) = apply { this.geometry = geometry }
        fun descriptors(descriptors: List<TilesetDescriptor>?) = apply { this.descriptors = descriptors }
        fun acceptExpired(acceptExpired: Boolean) = apply { this.acceptExpired = acceptExpired }
        fun networkRestriction(networkRestriction: NetworkRestriction) = apply { this.networkRestriction = networkRestriction }
        fun build() = TileRegionLoadOptions(geometry, descriptors, acceptExpired, networkRestriction)
    }
}

class TileRegion(val id: String, val options: TileRegionLoadOptions, val requiredResourceCount: Long, val completedResourceCount: Long)

class TileRegionError(val message: String)

class TileRegionLoadProgress(val completedResourceCount: Long, val requiredResourceCount: Long)

fun interface TileRegionLoadProgressCallback {
    fun run(progress: TileRegionLoadProgress)
}

fun interface TileRegionCallback {
    fun run(region: Expected<TileRegionError, TileRegion>)
}

fun interface TileRegionsCallback {
    fun run(regions: Expected<TileRegionError, List<TileRegion>>)
}

class TileStore private constructor() {

    /** Reports one progress step and then success, posted on the main looper; the region is then listed by getAllTileRegions. */
    fun loadTileRegion(id: String, options: TileRegionLoadOptions, progress: TileRegionLoadProgressCallback, callback: TileRegionCallback) {
        // Fetches nothing and never fails. The options are ignored, and every load reports 1 of 1
        // resources and then success, whereas the library downloads the region's tiles, reports
        // the real counts and can report an error.
        Handler(Looper.getMainLooper()).post {
            progress.run(TileRegionLoadProgress(1, 1))
            val region = TileRegion(id, options, 1, 1)
            synchronized(regions) { regions[id] = region }
            callback.run(Expected.value(region))
        }
    }

    fun removeTileRegion(id: String) {
        synchronized(regions) { regions.remove(id) }
    }

    /** Answers at once (not posted). */
    fun getAllTileRegions(callback: TileRegionsCallback) {
        callback.run(Expected.value(synchronized(regions) { regions.values.toList() }))
    }

    companion object {
        /**
         * Regions are kept in memory only and are lost when the process ends, whereas the
         * library's tile store keeps them on disk.
         */
        private val regions = LinkedHashMap<String, TileRegion>()
        private val instance = TileStore()

        @JvmStatic
        fun create() = instance
    }
}
