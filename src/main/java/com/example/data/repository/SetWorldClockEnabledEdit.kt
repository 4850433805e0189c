/*
 * Writes the world clock enabled flag into mutable preferences under its repository key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWorldClockEnabledEdit(enabled: Boolean) {
    this[UserPreferencesRepository.Keys.WORLD_CLOCK_ENABLED] = enabled
}
