/*
 * Wraps an upstream flow of aggregate lists. Each collection subscribes to that upstream with a
 * new WhoCallerViewModelRecentCallDateCollector, which emits one lookup map downstream per
 * upstream list.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a list of [CallLogPersonAggregate] rows to a flat lookup map of
 * `numberKey → lastCallTimestamp`. Each row's timestamp is stored under several
 * key variants of its number so lookups by any of them get a hit.
 */
internal class WhoCallerViewModelRecentCallDateFlow(
    private val source: Flow<List<CallLogPersonAggregate>>
) : Flow<HashMap<String, Long>> {

    override suspend fun collect(collector: FlowCollector<HashMap<String, Long>>) {
        // Nothing runs until collect is called, and every call collects the upstream again.
        source.collect(WhoCallerViewModelRecentCallDateCollector(collector))
    }
}
