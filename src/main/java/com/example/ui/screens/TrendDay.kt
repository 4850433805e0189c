package com.example.ui.screens

/**
 * One day of contact with this person: how many calls landed on it, and the label for it.
 */
data class TrendDay(
    /** The start of the day, as epoch millis. */
    val dayStartMillis: Long,
    /** How many calls landed on that day. */
    val calls: Int,
    /** The day's label. */
    val label: String,
)
