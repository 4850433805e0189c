/*
 * Maps each preference snapshot to an Int slot and forwards it downstream, with one emission per
 * snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class SimVerifiedSlotCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is missing, sharedPrefs is consulted instead. A snapshot without the key and
        // with no stored int emits 1, not 0.
        val v = value[UserPreferencesRepository.Keys.SIM_VERIFIED_SLOT]
            ?: repository.sharedPrefs.getInt("sim_verified_slot", 1)
        collector.emit(v)
    }
}
