/*
 * The place a "Send Location" message carries: its coordinates, how sure the phone was of them
 * (null when unknown) and the label written above the maps link (blank for none).
 */
package com.example.ui.components

data class LocationSharePayload(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val placeLabel: String,
)
