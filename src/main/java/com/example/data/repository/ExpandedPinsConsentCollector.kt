/*
 * Maps every Preferences snapshot to exactly one Boolean for the expanded-pins consent flag and
 * emits it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExpandedPinsConsentCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[UserPreferencesRepository.Keys.EXPANDED_PINS_CONSENT_GRANTED]
            ?: repository.sharedPrefs.getBoolean("expanded_pins_consent_granted", false)
        collector.emit(v)
    }
}
