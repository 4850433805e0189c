/*
 * Holds a caller's profile, and every field has a default, so a verdict can be built from any
 * subset of known values.
 */
package com.example.ui.components

data class CallerProfileVerdict(
    val name: String = "",
    val tag: String = "",
    val notes: String = "",
    val isSpam: Boolean = false,
    val rating: Float = 0f,
    val ratingsCount: Int = 0,
    val location: String = "",
    val carrier: String = ""
)
