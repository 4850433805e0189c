/*
 * Turns a Preferences stream into a stream of staff-department strings by wrapping each downstream
 * collector in StaffDepartmentCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffDepartmentFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>, private val repo: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Collection suspends until the upstream flow completes.
        flow.collect(StaffDepartmentCollector(collector, repo))
    }
}
