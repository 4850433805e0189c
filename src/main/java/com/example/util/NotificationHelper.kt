/*
 * Whitespace at either end is trimmed before the length is compared, so padding never earns an
 * expanded card.
 */
package com.example.util

/**
 * Whether a sent message's outcome is worth an EXPANDED card rather than a line:
 * true when the trimmed text is longer than [CONFIRMATION_EXPANDED_LENGTH].
 */
const val CONFIRMATION_EXPANDED_LENGTH = 120

fun confirmationNeedsTheExpandedCard(message: String): Boolean =
    message.trim().length > CONFIRMATION_EXPANDED_LENGTH
