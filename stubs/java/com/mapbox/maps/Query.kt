// Stand-in for Mapbox Maps SDK v11 rendered-feature query types (com.mapbox.maps: RenderedQueryGeometry, RenderedQueryOptions, QueriedFeature, QueriedRenderedFeature).
package com.mapbox.maps

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature

class RenderedQueryGeometry private constructor(val screenCoordinate: ScreenCoordinate) {
    companion object {
        @JvmStatic
        fun valueOf(value: ScreenCoordinate) = RenderedQueryGeometry(value)
    }
}

/** layerIds null: every layer. */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Value?)

class QueriedFeature(val feature: Feature, val source: String)

class QueriedRenderedFeature(val queriedFeature: QueriedFeature, val layers: List<String>)
