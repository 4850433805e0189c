/*
 * Holds a latitude, a longitude and an altitude, which defaults to zero when omitted.
 */
package com.example.ui.screens

data class GpsCoordinate(
    val lat: Double,
    val lng: Double,
    val altitude: Double = 0.0
)
