/*
 * Bundles the call-log entries sharing one group key with the newest entry, an optional caller, a
 * favourite flag and labels.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity

data class GroupedCallLog(
    val groupKey: String,
    val displayName: String,
    val canonicalPhone: String,
    val rawPhone: String,
    val caller: CallerEntity?,
    val isFavorite: Boolean,
    val latestLog: CallLogEntity,
    val allLogs: List<CallLogEntity>,
    val callLabels: List<String> = emptyList()
)
