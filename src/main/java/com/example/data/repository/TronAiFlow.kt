/*
 * Emits the Tron assistant's effective enabled state for every preferences snapshot, and gives
 * AiAssistantDefaults both stored values and whether anything was stored.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TronAiFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { preferences ->
            val hasStoredEnabled = preferences[UserPreferencesRepository.Keys.TRON_AI_ENABLED] != null || repository.sharedPrefs.contains("tron_ai_enabled")
            val storedEnabled = preferences[UserPreferencesRepository.Keys.TRON_AI_ENABLED] ?: repository.sharedPrefs.getBoolean("tron_ai_enabled", true)
            // The shared preferences flag is read only when the DataStore flag is absent or false.
            val hasChoice = preferences[UserPreferencesRepository.Keys.TRON_AI_CHOICE_MADE] ?: false || repository.sharedPrefs.getBoolean("tron_ai_choice_made", false)
            collector.emit(AiAssistantDefaults.effectiveStored(hasChoice || hasStoredEnabled, storedEnabled))
        }
    }
}
