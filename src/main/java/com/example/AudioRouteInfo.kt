/*
 * Describes one audio route: its kind, a name, and whether it is selected.
 */
package com.example

data class AudioRouteInfo(
    val type: AudioRouteType,
    val name: String,
    val isSelected: Boolean,
)
