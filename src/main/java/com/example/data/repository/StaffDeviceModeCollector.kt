/*
 * Receives preference snapshots and forwards only the staff-device-mode flag downstream.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class StaffDeviceModeCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * A stored DataStore value wins even when false; the final default false applies only when
     * neither store holds the key.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore key is unset
        downstream.emit(value[UserPreferencesRepository.Keys.IS_STAFF_DEVICE_MODE] ?: repository.sharedPrefs.getBoolean("is_staff_device_mode", false))
    }
}
