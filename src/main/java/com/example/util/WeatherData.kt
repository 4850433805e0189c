/*
 * Immutable snapshot of one city's weather, with whole-degree Celsius temperatures.
 */
package com.example.util

/**
 * Unless passed, lastUpdated takes the construction time in epoch milliseconds, and isLive is
 * false.
 */
data class WeatherData(
    val currentTempC: Int,
    val dayTempC: Int,
    val nightTempC: Int,
    val condition: String,
    val weatherCode: Int,
    val isDay: Boolean,
    val city: String,
    val geminiInsight: String = "",
    val lastUpdated: Long = System.currentTimeMillis(),
    val timeZoneId: String = "",
    val isLive: Boolean = false
)
