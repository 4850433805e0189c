/*
 * Sets the flag for showing notes actions in the given mutable preferences, overwriting any
 * earlier value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotesActionsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.SHOW_NOTES_ACTIONS_ENABLED] = enabled
}
