/*
 * Maps each Preferences snapshot to an SMTP port and forwards it downstream, one emission per
 * snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpPortCollector(
    private val collector: FlowCollector<Int>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[UserPreferencesRepository.Keys.SMTP_PORT]
        // The sharedPrefs entry is read only when SMTP_PORT is absent; if both are missing, 465 is
        // emitted.
        val resolved = stored ?: repository.sharedPrefs.getInt("smtp_port", 465)
        collector.emit(resolved)
    }
}
