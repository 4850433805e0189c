/*
 * Turns a Preferences stream into a stream of parent-company strings through
 * StaffParentCompanyCollector, giving one downstream value for each upstream snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffParentCompanyFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>, private val repo: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Exceptions thrown by the upstream flow reach the caller of collect.
        flow.collect(StaffParentCompanyCollector(collector, repo))
    }
}
