/*
 * Requests a haptic tick, then forwards the phone number to the pin-toggle callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal fun PinToggleClick(
    haptic: HapticFeedback,
    onTogglePin: (String) -> Unit,
    normPhone: String,
) {
    // The feedback is issued before onTogglePin runs, so it fires even if the callback throws.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    onTogglePin(normPhone)
}
