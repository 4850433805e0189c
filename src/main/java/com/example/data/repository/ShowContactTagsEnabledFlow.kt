/*
 * Turns a stream of Preferences snapshots into a Boolean stream for the contact-tags setting by
 * passing every snapshot to ShowContactTagsEnabledCollector.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ShowContactTagsEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream snapshot yields exactly one downstream Boolean, in the same order.
        flow.collect(ShowContactTagsEnabledCollector<Preferences>(collector, repository))
    }
}
