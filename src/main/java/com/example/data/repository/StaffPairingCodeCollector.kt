/*
 * Receives preference snapshots and forwards only the staff pairing code string downstream.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class StaffPairingCodeCollector(
    private val downstream: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * The trailing elvis turns a null from getString into an empty string, so downstream never
     * receives null.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore key is unset
        downstream.emit(value[UserPreferencesRepository.Keys.STAFF_PAIRING_CODE] ?: repository.sharedPrefs.getString("staff_pairing_code", "") ?: "")
    }
}
