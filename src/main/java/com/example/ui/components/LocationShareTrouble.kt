package com.example.ui.components

/**
 * What is wrong with sharing the sender's location right now.
 */
internal enum class LocationShareTrouble {
    /** Device location switch is off. */
    LOCATION_SWITCHED_OFF,

    /** No fresh position is available. */
    NO_FRESH_PLACE,

    /** Sharing is paused. */
    SHARING_PAUSED
}
