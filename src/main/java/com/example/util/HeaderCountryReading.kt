/*
 * Immutable value holder pairing an id with a flag emoji and a time string.
 */
package com.example.util

data class HeaderCountryReading(
    val id: String,
    val flagEmoji: String,
    val time: String,
)
