/*
 * Click handler that plays a haptic tick, then reports the log's phone with the group's display
 * name through the supplied spam callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class ReportSpamAction(
    private val haptic: HapticFeedback,
    private val onReportSpam: (String, String) -> Unit,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // No confirmation happens here, so the callback runs on every invocation.
        onReportSpam(log.phone, grouped.displayName)
    }
}
