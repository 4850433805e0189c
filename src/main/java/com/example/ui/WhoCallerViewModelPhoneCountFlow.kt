/*
 * Turns a stream of per-phone call aggregates into a stream of call-count maps, one map per
 * upstream list. The count collector builds each map.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelPhoneCountFlow(
    private val source: Flow<List<CallLogPersonAggregate>>
) : Flow<HashMap<String, Int>> {
    override suspend fun collect(collector: FlowCollector<HashMap<String, Int>>) {
        source.collect(WhoCallerViewModelPhoneCountCollector(collector))
    }
}
