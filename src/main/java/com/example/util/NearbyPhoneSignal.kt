package com.example.util

/**
 * One Bluetooth broadcast heard from a phone — pure data, no Android types. This is what
 * gets handed to [NearbyPhoneTracker].
 */
data class NearbyPhoneSignal(
    val address: String,
    val name: String?,
    val rawSignalStrength: Int,
    val heardAtMillis: Long
)
