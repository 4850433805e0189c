/*
 * Turns a stream of Preferences snapshots into a Boolean stream by handing each snapshot to a
 * WhatsappAutoTemplatesEnabledCollector bound to the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WhatsappAutoTemplatesEnabledFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a fresh upstream collection with its own wrapper.
        flow.collect(WhatsappAutoTemplatesEnabledCollector(collector, repository))
    }
}
