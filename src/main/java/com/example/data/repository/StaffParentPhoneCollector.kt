/*
 * Maps each Preferences snapshot to the parent phone string and forwards it to the wrapped
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffParentPhoneCollector(private val collector: FlowCollector<String>, private val repo: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        val prefValue = value[UserPreferencesRepository.Keys.STAFF_PARENT_PHONE] ?: repo.sharedPrefs.getString("staff_parent_phone", "") ?: ""
        collector.emit(prefValue)
    }
}
