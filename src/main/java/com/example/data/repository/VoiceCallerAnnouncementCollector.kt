/*
 * Receives preference snapshots and forwards only the caller-announcement flag downstream.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class VoiceCallerAnnouncementCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * With the key absent from both stores the result is true, so a fresh install emits true.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore key is unset
        downstream.emit(value[UserPreferencesRepository.Keys.VOICE_CALLER_ANNOUNCEMENT_ENABLED] ?: repository.sharedPrefs.getBoolean("voice_caller_announcement_enabled", true))
    }
}
