/*
 * Wraps a Boolean flow so that each collection passes its values through a SimVerifiedCollector
 * built with the repository.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow

class SimVerifiedFlow(
    private val flow: Flow<Boolean>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // A new collector is created on every collect call, so separate collections share no
        // collector state.
        flow.collect(SimVerifiedCollector(collector, repository))
    }
}
