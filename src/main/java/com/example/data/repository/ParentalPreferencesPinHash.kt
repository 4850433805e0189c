/*
 * Trims surrounding whitespace from a PIN, then hashes it for storage.
 */
package com.example.data.repository

internal fun hashStoredPin(pin: String): String {
    val normalizedPin = pin.trim()
    return ParentalPreferencesRepository.hashPin(normalizedPin)
}
