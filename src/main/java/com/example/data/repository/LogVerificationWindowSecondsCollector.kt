/*
 * Reduces each Preferences snapshot to the log verification window in seconds and forwards it
 * downstream, one Int per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LogVerificationWindowSecondsCollector(private val collector: FlowCollector<Int>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    /**
     * Only a missing key falls through, so a stored DataStore 0 still wins; with nothing stored
     * anywhere, 10 is emitted.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the shared preferences value when the DataStore has none
        collector.emit(value[UserPreferencesRepository.Keys.LOG_VERIFICATION_WINDOW_SECONDS] ?: repository.sharedPrefs.getInt("log_verification_window_seconds", 10))
    }
}
