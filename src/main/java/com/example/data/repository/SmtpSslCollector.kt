/*
 * Converts each Preferences snapshot into the SMTP SSL flag and emits it downstream, one Boolean
 * per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpSslCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[UserPreferencesRepository.Keys.SMTP_SSL_ENABLED]
        // An absent SMTP_SSL_ENABLED key defers to sharedPrefs, which itself defaults to true, so
        // missing settings mean SSL on.
        val resolved = stored ?: repository.sharedPrefs.getBoolean("smtp_ssl_enabled", true)
        collector.emit(resolved)
    }
}
