/*
 * Click handler that matches DirectCallOneAction except for the third argument: after a long-press
 * haptic it passes the raw phone, display name and the fixed integer 2.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DirectCallTwoAction(
    private val haptic: HapticFeedback,
    private val onDirectCallClick: (String, String, Int) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onDirectCallClick(grouped.rawPhone, grouped.displayName, 2)
    }
}
