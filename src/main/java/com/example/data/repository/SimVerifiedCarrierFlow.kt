/*
 * Turns a flow of preference snapshots into a flow of carrier strings by handing each snapshot to
 * a SimVerifiedCarrierCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SimVerifiedCarrierFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // The upstream is collected only when, and each time, this flow is collected.
        flow.collect(SimVerifiedCarrierCollector(collector, repository))
    }
}
