/*
 * Pairs a stored last-known version code with the current code and name.
 */
package com.example

internal data class StartupVersionSnapshot(
    val lastKnownCode: Long,
    val currentCode: Long,
    val currentName: String
)
