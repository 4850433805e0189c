/*
 * Converts each Preferences snapshot into one staff name string for the wrapped downstream
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffNameFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * Lookup order is the DataStore key, then sharedPrefs "staff_name", then "" if getString
     * yields null.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.Keys.STAFF_NAME] 
                ?: repository.sharedPrefs.getString("staff_name", "") 
                ?: ""
        )
    }
}
