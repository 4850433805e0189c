package com.example.ui.components

/**
 * One place taken from the device, with its accuracy, address text and age.
 */
internal data class LocationShareReading(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val addressText: String,
    val ageMillis: Long
)
