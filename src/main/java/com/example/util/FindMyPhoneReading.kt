/*
 * Warmth percent, closeness band and bar count derived from one RSSI value.
 */
package com.example.util

data class FindMyPhoneReading(
    val band: ClosenessBand,
    val warmthPercent: Int,
    val bars: Int
)
