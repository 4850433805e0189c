/*
 * Maps every Preferences snapshot to exactly one Boolean for the multi-tag consent flag and emits
 * it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MultiTagConsentCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[UserPreferencesRepository.Keys.MULTI_TAG_CONSENT_GRANTED]
            ?: repository.sharedPrefs.getBoolean("multi_tag_consent_granted", false)
        collector.emit(v)
    }
}
