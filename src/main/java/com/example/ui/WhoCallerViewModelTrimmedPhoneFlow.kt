/*
 * Wraps a string flow so that every value reaches the collector trimmed, through the trimming
 * collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelTrimmedPhoneFlow(
    private val source: Flow<String>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(WhoCallerViewModelTrimmedPhoneCollector(collector))
    }
}
