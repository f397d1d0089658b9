// Stand-in for Mapbox Maps SDK v11 Style and StyleObjectInfo (com.mapbox.maps): keeps the style URI and its images; renders nothing.
package com.mapbox.maps

import android.graphics.Bitmap

class Style(val styleURI: String) {
    private val images = HashMap<String, Bitmap>()

    fun hasStyleImage(imageId: String) = images.containsKey(imageId)

    fun addImage(imageId: String, image: Bitmap) {
        images[imageId] = image
    }

    fun getStyleImage(imageId: String): Bitmap? = images[imageId]
}

class StyleObjectInfo(val id: String, val type: String)
