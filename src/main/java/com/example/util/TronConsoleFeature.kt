package com.example.util

/**
 * User-facing capability name with its aliases and related tags.
 */
data class TronConsoleFeature(
    val id: String,
    val label: String,
    val aliases: List<String> = emptyList(),
    val permissionKey: String = "",
    val gridTitles: List<String> = emptyList(),
)
