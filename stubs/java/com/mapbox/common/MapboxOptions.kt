// Stand-in for Mapbox Common MapboxOptions (com.mapbox.common): keeps the access token.
package com.mapbox.common

object MapboxOptions {
    @JvmStatic
    var accessToken: String? = null
}
