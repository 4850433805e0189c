/*
 * Writes the marketplace provider enabled flag into the given mutable preferences under its key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyMarketplaceProviderEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_ENABLED] = enabled
}
