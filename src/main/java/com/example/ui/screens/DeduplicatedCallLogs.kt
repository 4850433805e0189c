/*
 * Turns raw call logs into the list's display order in one pass on the Default dispatcher, so the
 * caller suspends only once.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.util.PhoneNumberNormalizer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collapse call logs to one row per phone number (most-recent log wins) and apply
 * the default ordering (pinned first when [showPins], then newest) as one Default-pool
 * unit. The deduplicated row carries the normalized phone key as its `phone`.
 */
private suspend fun deduplicatedCallLogs(
    callLogs: List<CallLogEntity>,
    showPins: Boolean,
    pinnedPhones: Set<String>
): List<CallLogEntity> = withContext(Dispatchers.Default) {
    val deduped = callLogs
        .groupBy { PhoneNumberNormalizer.normalize(it.phone) }
        .map { (phoneKey, logs) -> (logs.maxByOrNull { it.timestamp } ?: logs.first()).copy(phone = phoneKey) }
    if (showPins && pinnedPhones.isNotEmpty()) {
        deduped.sortedWith(
            compareByDescending<CallLogEntity> {
                // True sorts ahead of false when descending, so a pinned row with timestamp 100
                // still comes before an unpinned row with 900. Both the re-normalized and the
                // stored phone are checked against pinnedPhones.
                pinnedPhones.contains(PhoneNumberNormalizer.normalize(it.phone)) || pinnedPhones.contains(it.phone)
            }
                .thenByDescending { it.timestamp }
        )
    } else {
        deduped.sortedByDescending { it.timestamp }
    }
}
