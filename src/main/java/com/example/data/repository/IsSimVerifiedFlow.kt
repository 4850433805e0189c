/*
 * Turns a flow of preference snapshots into a flow of verified flags by handing each snapshot to
 * an IsSimVerifiedCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class IsSimVerifiedFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // The upstream is collected only when, and each time, this flow is collected.
        flow.collect(IsSimVerifiedCollector(collector, repository))
    }
}
