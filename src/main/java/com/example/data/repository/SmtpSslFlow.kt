/*
 * Exposes the SMTP SSL flag as a Flow of Boolean by routing source through a SmtpSslCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpSslFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new collector wrapper per collect keeps separate collections independent.
        source.collect(SmtpSslCollector(collector, repository))
    }
}
