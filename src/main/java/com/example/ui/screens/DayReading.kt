/*
 * Per-day reading of call, answered and missed counts, keyed by the day's start time in
 * milliseconds.
 */
package com.example.ui.screens

data class DayReading(
    val dayStartMillis: Long,
    val calls: Int,
    val answered: Int,
    val missed: Int
)
