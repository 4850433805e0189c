/*
 * One place on a run's trail, in degrees.
 */
package com.example.util

data class RunMapPoint(
    val latitude: Double,
    val longitude: Double
)
