package com.example.util

/**
 * One phone heard nearby over the radio.
 *
 * @param address the on-air address the radio reported.
 * @param name the name the neighbour sent, or null when it sent none. [address] is the fallback
 *   when there is no name (see [displayName]).
 * @param signalStrength the received signal strength.
 * @param lastHeardAtMillis when this phone last heard the neighbour.
 * @param isFresh true when the neighbour has just been brought into the register.
 */
data class NearbyPhone(
    val address: String,
    val name: String?,
    val signalStrength: Int,
    val lastHeardAtMillis: Long,
    val isFresh: Boolean,
) {
    /**
     * What to call this neighbour where it is shown: the trimmed name it sent, or its address when
     * it sent none or a blank one.
     */
    val displayName: String
        get() = name?.trim()?.takeIf { it.isNotEmpty() } ?: address
}
