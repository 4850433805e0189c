/*
 * Wraps a caller list flow so every collection passes through CallerMergeCollector and receives
 * merged, deduplicated lists.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CallerMergeFlow(
    private val source: Flow<List<CallerEntity>>,
) : Flow<List<CallerEntity>> {
    override suspend fun collect(collector: FlowCollector<List<CallerEntity>>) {
        source.collect(CallerMergeCollector(collector))
    }
}
