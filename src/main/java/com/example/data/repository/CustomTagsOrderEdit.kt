/*
 * Stores the given JSON text under the custom tags order key as-is, without parsing or validating
 * it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CustomTagsOrderEdit(
    private val json: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.CUSTOM_TAGS_ORDER] = json
    }
}
