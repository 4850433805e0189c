/*
 * Records whether multi-tag consent was granted as a Boolean in the preferences being edited.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyMultiTagConsentGranted(preferences: MutablePreferences, granted: Boolean) {
    preferences[UserPreferencesRepository.Keys.MULTI_TAG_CONSENT_GRANTED] = granted
}
