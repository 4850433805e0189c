/*
 * Forwards a group's most recent call log entry to the click handler supplied at construction.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity

private class OpenLatestCallLog(
    private val onCallLogClick: (CallLogEntity) -> Unit,
    private val grouped: GroupedCallLog
) : kotlin.Function0<Unit> {
    override fun invoke() {
        onCallLogClick(grouped.latestLog)
    }
}
