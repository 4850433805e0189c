/*
 * Sets the flag controlling whether pin actions are shown in the given mutable preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPinActionsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.SHOW_PIN_ACTIONS_ENABLED] = enabled
}
