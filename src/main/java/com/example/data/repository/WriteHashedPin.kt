/*
 * Overwrites only the parent PIN entry with a precomputed hash and leaves every other entry
 * untouched.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.example.data.repository.ParentalPreferencesRepository.Keys

internal class WriteHashedPin(
    private val hashed: String
) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.PARENT_PIN] = hashed
    }
}
