/*
 * Holds one location report: coordinates, accuracy, battery level, address text and time.
 */
package com.example.data.model

data class ChildLocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Float = 0f,
    val batteryLevel: Int = -1,
    val addressText: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
