/*
 * Maps each list from the wrapped flow to its element count, emitting one count per list, in
 * order.
 */
package com.example.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns a flow of lists into a flow of their sizes. */
private class SizeFlow(private val flow: Flow<List<*>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect { collector.emit(it.size) }
    }
}
