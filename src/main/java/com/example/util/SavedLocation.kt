/*
 * A place the person kept by name in the location manager, for sending and for address sets.
 */
package com.example.util

data class SavedLocation(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
