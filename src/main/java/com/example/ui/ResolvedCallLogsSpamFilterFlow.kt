/*
 * Passes on each call-log list from the source flow with spam entries removed.
 */
package com.example.ui

import com.example.data.model.CallLogEntity
import com.example.util.CallLogUtils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Retire les appels spam de chaque liste émise par [source].
 */
internal class ResolvedCallLogsSpamFilterFlow(
    private val source: Flow<List<CallLogEntity>>
) : Flow<List<CallLogEntity>> {
    override suspend fun collect(collector: FlowCollector<List<CallLogEntity>>) {
        // Each collect re-collects source, and an all-spam list is still emitted as an empty list.
        source.collect { logs ->
            collector.emit(logs.filter { !CallLogUtils.isSpamCall(it.callType, it.isSpam) })
        }
    }
}
