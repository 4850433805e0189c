/*
 * Holds a latitude/longitude box and derives its spans and center as plain differences and
 * midpoints; for example, south 10 and north 20 give a span of 10 and a center of 15.
 */
package com.example.util

data class RunMapBounds(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double
) {
    val latitudeSpan: Double get() = north - south
    val longitudeSpan: Double get() = east - west
    val centerLatitude: Double get() = (south + north) / 2.0
    val centerLongitude: Double get() = (west + east) / 2.0
}
