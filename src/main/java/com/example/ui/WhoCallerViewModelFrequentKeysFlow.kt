/*
 * Wraps an upstream flow of aggregate lists. Each collection subscribes through a new
 * WhoCallerViewModelFrequentKeysCollector, which emits one ordered key set per list.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelFrequentKeysFlow(
    private val source: Flow<List<CallLogPersonAggregate>>
) : Flow<LinkedHashSet<String>> {

    override suspend fun collect(collector: FlowCollector<LinkedHashSet<String>>) {
        source.collect(WhoCallerViewModelFrequentKeysCollector(collector))
    }
}
