/*
 * Writes the captured Boolean under the default business tab key, overwriting the previous value
 * each time it runs.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class DefaultTabBusinessEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.DEFAULT_TAB_BUSINESS_ENABLED] = enabled
    }
}
