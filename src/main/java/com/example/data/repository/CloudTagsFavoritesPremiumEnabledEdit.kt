/*
 * Sets the cloud tags favorites premium flag to the constructor's Boolean, overwriting any earlier
 * value, so repeating the edit changes nothing.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CloudTagsFavoritesPremiumEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = enabled
    }
}
