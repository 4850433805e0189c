/*
 * On invoke, plays long-press haptic feedback, then passes the client's phone and name to the
 * caller-click callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

private class CallerLongPressAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        // Feedback is triggered first, so it fires before the callback does its work.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(client.phone, client.name)
    }
}
