package com.example.util

/** One row of the header clock strip, rendered for a given instant. */
data class HeaderClockReading(
    val id: String,
    val flagEmoji: String,
    val name: String,
    val country: String,
    val time: String,
)
