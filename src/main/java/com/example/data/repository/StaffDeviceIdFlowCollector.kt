/*
 * Converts each Preferences snapshot into one staff device id string for the wrapped downstream
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StaffDeviceIdFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * Lookup order is the DataStore key, then sharedPrefs "staff_device_id", then "" if getString
     * yields null.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.Keys.STAFF_DEVICE_ID] 
                ?: repository.sharedPrefs.getString("staff_device_id", "") 
                ?: ""
        )
    }
}
