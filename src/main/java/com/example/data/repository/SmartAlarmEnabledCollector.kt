/*
 * Turns each Preferences snapshot into the smart alarm flag and passes it downstream, one emission
 * for each upstream value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmartAlarmEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored DataStore false is emitted as false. Only a missing key reads sharedPrefs, and
        // the result is true when neither store holds it.
        collector.emit(value[UserPreferencesRepository.Keys.SMART_ALARM_ENABLED] ?: repository.sharedPrefs.getBoolean("smart_alarm_enabled",
            true
        ))
    }
}
