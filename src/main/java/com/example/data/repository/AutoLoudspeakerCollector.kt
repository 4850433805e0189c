/*
 * Receives preference snapshots and forwards only the auto-loudspeaker flag downstream.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoLoudspeakerCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * Unlike the caller-announcement flag, the final default is false, so a fresh install with
     * neither store set emits false.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore key is unset
        downstream.emit(value[UserPreferencesRepository.Keys.AUTO_LOUDSPEAKER_ENABLED] ?: repository.sharedPrefs.getBoolean("auto_loudspeaker_enabled", false))
    }
}
