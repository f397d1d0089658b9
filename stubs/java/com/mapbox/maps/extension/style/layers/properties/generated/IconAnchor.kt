// Stand-in for Mapbox Maps SDK IconAnchor (com.mapbox.maps.extension.style.layers.properties.generated).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconAnchor { CENTER, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
