/*
 * Per-day call, answered and missed counts, keyed by the day's start time in milliseconds.
 */
package com.example.ui.screens

data class DailyPoint(
    val dayStartMillis: Long,
    val calls: Int,
    val answered: Int,
    val missed: Int
)
