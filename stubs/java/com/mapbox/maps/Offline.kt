// Stand-in for Mapbox Maps SDK v11 offline style packs (com.mapbox.maps: OfflineManager, TilesetDescriptorOptions, StylePackLoadOptions, GlyphsRasterizationMode, callbacks): a load succeeds at once, posted on the main looper.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.common.TilesetDescriptor

enum class GlyphsRasterizationMode { NO_GLYPHS_RASTERIZED_LOCALLY, IDEOGRAPHS_RASTERIZED_LOCALLY, ALL_GLYPHS_RASTERIZED_LOCALLY }

class StylePackLoadOptions private constructor(val glyphsRasterizationMode: GlyphsRasterizationMode?) {
    class Builder {
        private var mode: GlyphsRasterizationMode? = null

        fun glyphsRasterizationMode(mode: GlyphsRasterizationMode?) = apply { this.mode = mode }
        fun build() = StylePackLoadOptions(mode)
    }
}

class TilesetDescriptorOptions private constructor(val styleURI: String, val minZoom: Byte, val maxZoom: Byte) {
    class Builder {
        private var styleURI = ""
        private var minZoom: Byte = 0
        private var maxZoom: Byte = 16

        fun styleURI(styleURI: String) = apply { this.styleURI = styleURI }
        fun minZoom(minZoom: Byte) = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Byte) = apply { this.maxZoom = maxZoom }
        fun build() = TilesetDescriptorOptions(styleURI, minZoom, maxZoom)
    }
}

class StylePack(val styleURI: String)

class StylePackError(val message: String)

class StylePackLoadProgress(val completedResourceCount: Long, val requiredResourceCount: Long)

fun interface StylePackLoadProgressCallback {
    fun run(progress: StylePackLoadProgress)
}

fun interface StylePackCallback {
    fun run(stylePack: Expected<StylePackError, StylePack>)
}

class OfflineManager {
    fun createTilesetDescriptor(options: TilesetDescriptorOptions) =
        TilesetDescriptor(options.styleURI, options.minZoom, options.maxZoom)

    fun loadStylePack(styleURI: String, options: StylePackLoadOptions, progress: StylePackLoadProgressCallback, callback: StylePackCallback) {
        // Fetches nothing and never fails. The options are ignored, and each load reports 1 of 1
        // resources and then success, whereas the library downloads the style's resources and can
        // report an error.
        Handler(Looper.getMainLooper()).post {
            progress.run(StylePackLoadProgress(1, 1))
            callback.run(Expected.value(StylePack(styleURI)))
        }
    }
}
