/*
 * Turns each preferences snapshot into the Spidey assistant's enabled state, checking DataStore
 * before shared preferences, and leaves the final answer to AiAssistantDefaults.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpideyAiFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { preferences ->
            val hasStoredEnabled = preferences[UserPreferencesRepository.Keys.SPIDEY_AI_ENABLED] != null || repository.sharedPrefs.contains("spidey_ai_enabled")
            val storedEnabled = preferences[UserPreferencesRepository.Keys.SPIDEY_AI_ENABLED] ?: repository.sharedPrefs.getBoolean("spidey_ai_enabled", true)
            // Elvis binds tighter than ||, so this is (DataStore flag or false) or the shared
            // flag.
            val hasChoice = preferences[UserPreferencesRepository.Keys.SPIDEY_AI_CHOICE_MADE] ?: false || repository.sharedPrefs.getBoolean("spidey_ai_choice_made", false)
            collector.emit(AiAssistantDefaults.effectiveStored(hasChoice || hasStoredEnabled, storedEnabled))
        }
    }
}
