/*
 * Turns each Preferences snapshot into an SMTP username string and emits it downstream, one value
 * per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpUsernameCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[UserPreferencesRepository.Keys.SMTP_USERNAME]
        // DataStore wins over sharedPrefs; the final elvis turns a null getString result into an
        // empty string, keeping the emitted value non-null.
        val resolved = stored ?: repository.sharedPrefs.getString("smtp_username", "") ?: ""
        collector.emit(resolved)
    }
}
