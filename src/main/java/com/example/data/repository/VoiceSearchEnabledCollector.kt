/*
 * Maps each Preferences snapshot to whether header voice search is on, emitting again even when
 * the value repeats.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VoiceSearchEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the collapsed flag, absence from both stores means enabled, because the
        // sharedPrefs default is true.
        collector.emit(value[UserPreferencesRepository.Keys.HEADER_VOICE_SEARCH_ENABLED] ?: repository.sharedPrefs.getBoolean("header_voice_search_enabled", true))
    }
}
