/*
 * Stores the service radius as a Double under the provider radius key, replacing prior values.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyMarketplaceServiceRadiusKm(preferences: MutablePreferences, radius: Double) {
    preferences[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_RADIUS_KM] = radius
}
