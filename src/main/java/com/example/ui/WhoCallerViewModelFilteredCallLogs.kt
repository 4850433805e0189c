/*
 * Picks the call-log stream for a filter and forwards everything it emits to the collector. The
 * ALL filter switches between the repository's full history and the view model's shared window,
 * depending on the rollover flag. Each other filter maps to one repository query.
 */
package com.example.ui

import com.example.data.model.CallLogEntity
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun WhoCallerViewModel.emitFilteredCallLogs(
    collector: FlowCollector<List<CallLogEntity>>,
    filterPair: Pair<CallFilter, Boolean>
): Unit {
    val filter   = filterPair.first
    val rollover = filterPair.second
    val logsFlow: Flow<List<CallLogEntity>> = when (filter) {
        // Bộ lọc ALL: khi rollover thì đọc toàn bộ nhật ký từ repository, ngược lại dùng cửa sổ dùng chung
        CallFilter.ALL      -> if (rollover) repository.allCallLogs else sharedCallLogWindow.map { window -> window.logs }
        CallFilter.MISSED   -> repository.missedCalls
        CallFilter.INCOMING -> repository.incomingCalls
        CallFilter.OUTGOING -> repository.outgoingCalls
        CallFilter.SPAM     -> repository.spamCalls
    }

    // emitAll suspends until logsFlow completes, so this call lasts as long as the chosen stream.
    collector.emitAll(logsFlow)
}
