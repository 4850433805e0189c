/*
 * Grows a shared limit on visible rows in the grouped call log list by one page per call.
 */
package com.example.ui.screens

import kotlinx.coroutines.CoroutineScope

private class LoadMoreLogsAction(
    private val filteredGroupedLogs: List<GroupedCallLog>,
    private val visibleLogLimit: androidx.compose.runtime.MutableIntState
) : suspend (CoroutineScope) -> Unit {
    /**
     * For example, a limit of 40 with 55 groups becomes 55, not 70.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Shows 30 more entries, capped at the list size
        visibleLogLimit.intValue = (visibleLogLimit.intValue + 30)
            .coerceAtMost(filteredGroupedLogs.size)
    }
}
