/*
 * Turns a flow of preference snapshots into a flow of slot numbers by handing each snapshot to a
 * SimVerifiedSlotCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SimVerifiedSlotFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        // The upstream is collected only when, and each time, this flow is collected.
        flow.collect(SimVerifiedSlotCollector(collector, repository))
    }
}
