/*
 * Writes the parental consent flag into a DataStore edit in progress.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyConsentAccepted(
    preferences: MutablePreferences,
    accepted: Boolean,
) {
    preferences[ParentalPreferencesRepository.Keys.IS_CONSENT_ACCEPTED] = accepted
}
