// Stand-in for Mapbox Maps SDK v11 view annotation options (com.mapbox.maps: ViewAnnotationAnchor, ViewAnnotationAnchorConfig, ViewAnnotationOptions).
package com.mapbox.maps

import com.mapbox.geojson.Geometry

enum class ViewAnnotationAnchor { CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

class ViewAnnotationAnchorConfig private constructor(val anchor: ViewAnnotationAnchor, val offsetX: Double, val offsetY: Double) {
    class Builder {
        private var anchor = ViewAnnotationAnchor.CENTER
        private var offsetX = 0.0
        private var offsetY = 0.0

        fun anchor(anchor: ViewAnnotationAnchor) = apply { this.anchor = anchor }
        fun offsetX(offsetX: Double) = apply { this.offsetX = offsetX }
        fun offsetY(offsetY: Double) = apply { this.offsetY = offsetY }
        fun build() = ViewAnnotationAnchorConfig(anchor, offsetX, offsetY)
    }
}

/**
 * Only geometry, the overlap flags and the anchors are held here, whereas the library's options
 * also carry fields such as width, height, visible and selected.
 */
class ViewAnnotationOptions private constructor(
    val annotatedGeometry: Geometry?,
    val allowOverlap: Boolean?,
    val allowOverlapWithPuck: Boolean?,
    val variableAnchors: List<ViewAnnotationAnchorConfig>?
) {
    class Builder {
        private var geo: Geometry? = null
        private var overlap: Boolean? = null
        private var overlapWithPuck: Boolean? = null
        private var anchors: List<ViewAnnotationAnchorConfig>? = null

        fun annotatedGeometry(geometry: Geometry?) = apply { geo = geometry }
        fun allowOverlap(allowOverlap: Boolean?) = apply { overlap = allowOverlap }
        fun allowOverlapWithPuck(allowOverlapWithPuck: Boolean?) = apply { overlapWithPuck = allowOverlapWithPuck }
        fun variableAnchors(variableAnchors: List<ViewAnnotationAnchorConfig>?) = apply { anchors = variableAnchors }
        fun build() = ViewAnnotationOptions(geo, overlap, overlapWithPuck, anchors)
    }
}
