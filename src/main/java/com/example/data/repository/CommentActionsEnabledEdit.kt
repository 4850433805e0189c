/*
 * Writes the given Boolean under the comment actions key; each invocation overwrites the previous
 * stored value for that key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CommentActionsEnabledEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.Keys.SHOW_COMMENT_ACTIONS_ENABLED] = enabled
    }
}
