/*
 * Removes repeat callers from each list an upstream flow emits by routing every collection through
 * a DistinctCallerCollector. Each collect call starts its own upstream collection.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a caller list flow so that each emitted list keeps only the first
 * caller per canonical key (falling back to the raw phone when the canonical
 * key is empty).
 */
internal class DistinctCallerFlow(
    private val upstream: Flow<List<CallerEntity>>,
) : Flow<List<CallerEntity>> {
    override suspend fun collect(collector: FlowCollector<List<CallerEntity>>) {
        upstream.collect(DistinctCallerCollector(collector))
    }
}
