/*
 * Turns each preferences snapshot into the master AI switch, emitting once per upstream snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VenomAiMasterFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A DataStore value wins when set; otherwise shared preferences are read, and the result
        // defaults to true when neither store holds the key.
        flow.collect { preferences ->
            collector.emit(preferences[UserPreferencesRepository.Keys.VENOM_AI_MASTER_ENABLED] ?: repository.sharedPrefs.getBoolean("venom_ai_master_enabled", true))
        }
    }
}
