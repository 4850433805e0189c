/*
 * Gives a light haptic tick, then hands the call-log entry's phone number to the selection
 * callback; no call is placed here.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

/** Tap target for a call-log row. */
internal class CallLogSelectAction(
    private val haptic: HapticFeedback,
    private val onSelectNumber: (String) -> Unit,
    private val log: CallLogEntity,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectNumber(log.phone)
    }
}
