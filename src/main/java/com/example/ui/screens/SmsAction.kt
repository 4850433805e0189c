/*
 * Click handler that plays a haptic tick and passes the group's raw phone and display name to the
 * SMS callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class SmsAction(
    private val haptic: HapticFeedback,
    private val onSmsClick: (String, String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The raw phone is passed as is, with no fallback when it is blank.
        onSmsClick(grouped.rawPhone, grouped.displayName)
    }
}
