/*
 * Maps each Preferences snapshot to one staff-role string and forwards it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffRoleCollector(private val collector: FlowCollector<String>, private val repo: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        val prefValue = value[UserPreferencesRepository.Keys.STAFF_ROLE] ?: repo.sharedPrefs.getString("staff_role", "Sales Executive") ?: "Sales Executive"
        collector.emit(prefValue)
    }
}
