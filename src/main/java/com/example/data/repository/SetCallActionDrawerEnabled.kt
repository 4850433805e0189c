/*
 * Stores whether the call action drawer is enabled, overwriting the previous boolean in the passed
 * preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCallActionDrawerEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.CALL_ACTION_DRAWER_ENABLED] = enabled
}
