/*
 * Maps each Preferences snapshot to the parent-company string and forwards it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffParentCompanyCollector(private val collector: FlowCollector<String>, private val repo: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        val prefValue = value[UserPreferencesRepository.Keys.STAFF_PARENT_COMPANY] ?: repo.sharedPrefs.getString("staff_parent_company", "") ?: ""
        collector.emit(prefValue)
    }
}
