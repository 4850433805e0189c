/*
 * Writes the cloud lookup flag into the preferences under the SHOW_CLOUD_LOOKUP_ENABLED key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCloudLookupEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.SHOW_CLOUD_LOOKUP_ENABLED] = enabled
}
