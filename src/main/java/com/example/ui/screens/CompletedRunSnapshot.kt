package com.example.ui.screens

/**
 * A completed run's distance, duration, calories and route.
 */
data class CompletedRunSnapshot(
    val distanceMeters: Float,
    val durationSeconds: Long,
    val calories: Int,
    val coordinates: List<GpsCoordinate>,
    val timestamp: Long = System.currentTimeMillis()
)
