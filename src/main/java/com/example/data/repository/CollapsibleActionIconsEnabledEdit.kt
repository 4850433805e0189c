/*
 * Stores the captured Boolean under the collapsible action icons key, replacing whatever was saved
 * there, so applying it twice is harmless.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CollapsibleActionIconsEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.COLLAPSIBLE_ACTION_ICONS_ENABLED] = enabled
    }
}
