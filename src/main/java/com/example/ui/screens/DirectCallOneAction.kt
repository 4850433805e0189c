/*
 * Click handler that plays a long-press haptic, then calls the direct-call callback with the
 * group's raw phone, its display name and the fixed integer 1.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DirectCallOneAction(
    private val haptic: HapticFeedback,
    private val onDirectCallClick: (String, String, Int) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onDirectCallClick(grouped.rawPhone, grouped.displayName, 1)
    }
}
