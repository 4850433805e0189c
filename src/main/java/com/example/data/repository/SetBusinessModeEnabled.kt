/*
 * Writes the business mode flag into the given preferences, replacing any previous value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessModeEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_MODE_ENABLED] = enabled
}
