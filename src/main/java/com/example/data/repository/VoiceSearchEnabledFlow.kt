/*
 * Exposes a Preferences stream as a stream of voice search flags, wrapping each downstream
 * collector so every snapshot yields one flag.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceSearchEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(VoiceSearchEnabledCollector(collector, repository))
    }
}
