/*
 * Saves the SIM choice string unchanged under the default calling SIM key, replacing any earlier
 * choice.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class DefaultCallingSimEdit(
    private val simChoice: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.DEFAULT_CALLING_SIM] = simChoice
    }
}
