/*
 * Turns a Preferences stream into a stream of staff-role strings by wrapping each downstream
 * collector in StaffRoleCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffRoleFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>, private val repo: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The flow is cold, so each collect subscribes to the upstream afresh.
        flow.collect(StaffRoleCollector(collector, repo))
    }
}
