/*
 * Maps each preference snapshot to a Boolean and forwards it to the wrapped collector, one
 * emission per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class IsSimVerifiedCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the snapshot lacks the key, the repository's sharedPrefs value is read instead, and
        // it is false if that is absent too.
        val v = value[UserPreferencesRepository.Keys.IS_SIM_VERIFIED]
            ?: repository.sharedPrefs.getBoolean("is_sim_verified", false)
        collector.emit(v)
    }
}
