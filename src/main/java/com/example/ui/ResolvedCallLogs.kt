package com.example.ui

import com.example.data.model.CallLogEntity

/// Call-log entries together with their resolved forms.
internal class ResolvedCallLogs(
    val logs: List<CallLogEntity>,
    val entries: List<ResolvedCallLog>
)
