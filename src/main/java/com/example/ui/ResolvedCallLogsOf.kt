/*
 * Passes the call logs and caller map to resolveCallLogs and returns its result directly.
 */
package com.example.ui

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity

private suspend fun resolvedCallLogsOf(
    logs: List<CallLogEntity>,
    callers: Map<String, CallerEntity>
): ResolvedCallLogs = resolveCallLogs(logs, callers)
