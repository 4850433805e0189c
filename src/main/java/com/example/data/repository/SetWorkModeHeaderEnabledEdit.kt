/*
 * Writes the work-mode header enabled flag into mutable DataStore preferences under its repository
 * key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWorkModeHeaderEnabledEdit(enabled: Boolean) {
    this[UserPreferencesRepository.Keys.WORK_MODE_HEADER_ENABLED] = enabled
}
