/*
 * Saves the constructor's Boolean under the contact tags key, overwriting the prior value; other
 * keys stay untouched.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class ContactTagsEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.SHOW_CONTACT_TAGS_ENABLED] = enabled
    }
}
