// Stand-in for Mapbox Maps SDK expression DSL (com.mapbox.maps.extension.style.expressions.dsl.generated.literal).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun literal(value: Double) = Expression(value)
