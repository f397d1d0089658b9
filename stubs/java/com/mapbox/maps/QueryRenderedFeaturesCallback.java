// Stand-in for Mapbox Maps SDK v11 QueryRenderedFeaturesCallback (com.mapbox.maps).
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;

import java.util.List;

public interface QueryRenderedFeaturesCallback {
	void run(Expected<String, List<QueriedRenderedFeature>> features);
}
