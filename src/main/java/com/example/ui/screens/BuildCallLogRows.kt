/*
 * Builds the call log rows with cleaned display names and returns them paired with the tags
 * gathered from custom tags and those rows.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity

fun buildCallLogRows(
    groupedCallLogs: List<GroupedCallLog>,
    sourceCallLogs: List<CallLogEntity>,
    callersMap: Map<String, CallerEntity>,
    favoriteKeys: Set<String>,
    customTags: Set<String>
): Pair<List<GroupedCallLog>, List<String>> {
    // People are derived from raw logs only when no grouped logs are supplied.
    val person = if (groupedCallLogs.isEmpty()) buildCallLogPeople(sourceCallLogs) else emptyList()
    val built = buildCallLogGroups(person, groupedCallLogs, callersMap, favoriteKeys)
        .map { it.copy(displayName = callLogRowName(it.displayName, it.rawPhone.ifBlank { it.canonicalPhone })) }
    return built to collectAvailableLogTags(customTags, built)
}
