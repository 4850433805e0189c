/*
 * Puts the captured Boolean under the contact files vault key, replacing any earlier value each
 * time it runs.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class ContactFilesVaultEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.CONTACT_FILES_VAULT_ENABLED] = enabled
    }
}
