// Stand-in for Mapbox bindgen Value (com.mapbox.bindgen): an opaque holder (callers pass null).
package com.mapbox.bindgen;

public final class Value {
	private final Object contents;

	public Value(Object contents) {
		this.contents = contents;
	}

	public Object getContents() {
		return contents;
	}
}
