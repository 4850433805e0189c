/*
 * Holds one day's call, answered and missed counts, keyed by the day's start in milliseconds.
 */
package com.example.util

data class AnalyticsDailyPoint(
    val dayStartMillis: Long,
    val calls: Int,
    val answered: Int,
    val missed: Int
)
