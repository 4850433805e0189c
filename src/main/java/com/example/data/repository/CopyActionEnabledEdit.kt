/*
 * Writes the captured Boolean under the copy action key, replacing any earlier value; repeated
 * runs leave the same result.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CopyActionEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.SHOW_COPY_ACTION_ENABLED] = enabled
    }
}
