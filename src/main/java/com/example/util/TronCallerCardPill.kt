package com.example.util

/**
 * User-facing label for a caller-card capability pill.
 */
data class TronCallerCardPill(
    val id: String,
    val label: String,
    val aliases: List<String> = emptyList()
)
