/*
 * Converts each Preferences snapshot into one staff phone string for the wrapped downstream
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffPhoneFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * Lookup order is the DataStore key, then sharedPrefs "staff_phone", then "" if getString
     * yields null.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.Keys.STAFF_PHONE] 
                ?: repository.sharedPrefs.getString("staff_phone", "") 
                ?: ""
        )
    }
}
