/*
 * Exposes the mail-sync switch as a Boolean stream by wrapping each downstream collector in a
 * MailSyncEnabledCollector, which maps every upstream Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MailSyncEnabledFlow(private val thisUnsafeTransform: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit = thisUnsafeTransform.collect(MailSyncEnabledCollector(collector, repository))
}
