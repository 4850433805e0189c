/*
 * Maps each Preferences snapshot to one department string, and emits it even when it matches the
 * previous value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffDepartmentCollector(private val collector: FlowCollector<String>, private val repo: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        val prefValue = value[UserPreferencesRepository.Keys.STAFF_DEPARTMENT] ?: repo.sharedPrefs.getString("staff_department", "Sales") ?: "Sales"
        collector.emit(prefValue)
    }
}
