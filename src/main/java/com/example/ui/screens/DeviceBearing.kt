package com.example.ui.screens

/** A located team member resolved to a distance + bearing FROM me. */
private data class DeviceBearing(
    val device: LocatedMember,
    val distanceMeters: Double,
    val bearingDegrees: Double
)
