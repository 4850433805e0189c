/*
 * Maps an upstream flow of strings to a flow of booleans, collecting upstream through a new
 * WhoCallerViewModelIsSearchingCollector on each collection.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelIsSearchingFlow(
    private val source: Flow<String>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(WhoCallerViewModelIsSearchingCollector(collector))
    }
}
