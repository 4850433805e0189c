/*
 * Maps each Preferences snapshot to exactly one Boolean for the comment-actions setting, with
 * repeated values passed on unfiltered.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCommentActionsFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * When neither store holds the setting, true is emitted; SharedPreferences is read again for
     * every snapshot lacking the key.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore key is unset
        downstream.emit(
            value[UserPreferencesRepository.Keys.SHOW_COMMENT_ACTIONS_ENABLED]
                ?: repository.sharedPrefs.getBoolean("show_comment_actions_enabled", true)
        )
    }
}
