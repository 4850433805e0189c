/*
 * Feeds the repository's call-log window into the receiving collector, updating a shared
 * more-history flag for each emitted list.
 */
package com.example.ui

import com.example.data.dao.CallLogWindow
import com.example.data.model.CallLogEntity
import com.example.data.repository.WhoCallerRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach

/**
 * Émet la fenêtre du journal d’appels de taille [limit] et signale s’il reste des entrées.
 */
suspend operator fun FlowCollector<List<CallLogEntity>>.invoke(
    repository: WhoCallerRepository,
    hasMoreCallHistory: MutableStateFlow<Boolean>,
    limit: Int
) {
    // The flag is set before each list is forwarded downstream, from CallLogWindow.hasMore on the
    // list's size and the limit.
    emitAll(
        repository.callLogWindow(limit).onEach { logs ->
            hasMoreCallHistory.value = CallLogWindow.hasMore(logs.size, limit)
        }
    )
}
