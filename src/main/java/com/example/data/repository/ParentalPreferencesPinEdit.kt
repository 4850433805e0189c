/*
 * Stores an already prepared PIN string into a DataStore edit in progress.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyParentPinEdit(
    preferences: MutablePreferences,
    storedPin: String,
) {
    preferences[ParentalPreferencesRepository.Keys.PARENT_PIN] = storedPin
}
