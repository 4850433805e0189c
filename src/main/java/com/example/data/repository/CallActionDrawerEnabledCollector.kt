/*
 * Turns each Preferences snapshot into the call action drawer flag and forwards it downstream,
 * sending one Boolean per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CallActionDrawerEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore has none
        val enabled = value[UserPreferencesRepository.Keys.CALL_ACTION_DRAWER_ENABLED] ?: repository.sharedPrefs.getBoolean("call_action_drawer_enabled", true)
        // emit suspends until the downstream collector handles the value. SharedPreferences is
        // read again for every snapshot that lacks the key.
        collector.emit(enabled)
    }
}
