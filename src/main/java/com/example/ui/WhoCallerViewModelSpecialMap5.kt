/*
 * Maps an upstream flow of strings to a flow of booleans, collecting upstream through a new Map5
 * collector on each collection.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelSpecialMap5(
    private val unsafeTransform: Flow<String>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        unsafeTransform.collect(WhoCallerViewModelSpecialMap5Collector(collector))
    }
}
