/*
 * Maps each preference snapshot to a non-null carrier String and forwards it downstream, with one
 * emission per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class SimVerifiedCarrierCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // getString can return null, so the final elvis keeps the emitted value non-null. With
        // neither source set, an empty string is emitted.
        val v = value[UserPreferencesRepository.Keys.SIM_VERIFIED_CARRIER]
            ?: repository.sharedPrefs.getString("sim_verified_carrier", "") ?: ""
        collector.emit(v)
    }
}
