/*
 * Reduces each Preferences snapshot to the caller ringtone URI string and forwards it downstream,
 * one String per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CallerRingtoneUriCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    /**
     * getString may return null, so the final elvis keeps the emitted value a non-null String
     * using the same empty default.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the shared preferences value when the DataStore has none
        collector.emit(value[UserPreferencesRepository.Keys.CALLER_RINGTONE_URI] ?: repository.sharedPrefs.getString("caller_ringtone_uri", "") ?: "")
    }
}
