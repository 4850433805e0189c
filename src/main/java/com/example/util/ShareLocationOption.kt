package com.example.util

/**
 * A labelled location that can be offered for sharing.
 */
data class ShareLocationOption(
    val label: String,
    val latitude: Double,
    val longitude: Double
)
