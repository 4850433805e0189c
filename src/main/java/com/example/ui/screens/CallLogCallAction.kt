/*
 * Calls a call-log entry: a long-press haptic, then the call callback gets the log's phone number,
 * the separately supplied name rather than one read from the log, and the fixed slot.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class CallLogCallAction(
    private val haptic: HapticFeedback,
    private val callSlot: Int,
    private val onCallClick: (number: String, name: String?, slot: Int?) -> Unit,
    private val log: CallLogEntity,
    private val name: String,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallClick(log.phone, name, callSlot)
    }
}
