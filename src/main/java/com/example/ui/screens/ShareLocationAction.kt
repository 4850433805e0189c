/*
 * On tap, gives a haptic tick, then hands targetWaPhone rather than the group's own number, along
 * with the group's display name, to the share callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class ShareLocationAction(
    private val haptic: HapticFeedback,
    private val shareLocation: (phone: String, displayName: String) -> Unit,
    private val targetWaPhone: String,
    private val grouped: GroupedCallLog
) : kotlin.Function0<Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        shareLocation(targetWaPhone, grouped.displayName)
    }
}
