// Stand-in for Mapbox Maps SDK style Expression (com.mapbox.maps.extension.style.expressions.generated): holds a literal value.
package com.mapbox.maps.extension.style.expressions.generated

class Expression(val value: Any?)
