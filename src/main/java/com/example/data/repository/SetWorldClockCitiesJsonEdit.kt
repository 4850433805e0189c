/*
 * Stores the given string unchanged under the world clock cities JSON preference key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWorldClockCitiesJsonEdit(json: String) {
    this[UserPreferencesRepository.Keys.WORLD_CLOCK_CITIES_JSON] = json
}
