/*
 * Exposes carrier change counts as a Flow<Int>, re-collecting the upstream Preferences flow on
 * each collect and handing every snapshot to UserPreferencesCarrierChangeCountCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesCarrierChangeCountFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(UserPreferencesCarrierChangeCountCollector(collector, repository))
    }
}
