/*
 * Holds one directory answer: name, spam flag, rating, location, carrier.
 */
package com.example.util

internal data class RoomDbResult(
    val dbName: String?,
    val isSpam: Boolean,
    val rating: Float,
    val ratingsCount: Int,
    val location: String,
    val carrier: String
)
