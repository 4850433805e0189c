/*
 * Turns the pinned contacts feature on or off in the given mutable preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPinnedContactsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.PINNED_CONTACTS_ENABLED] = enabled
}
