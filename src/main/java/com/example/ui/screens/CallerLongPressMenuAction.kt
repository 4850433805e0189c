/*
 * Long-press menu action: triggers long-press haptic feedback, then sends the client's phone and
 * name to the caller-click callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

private class CallerLongPressMenuAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        // The haptic call precedes the callback, so the user feels the press before anything
        // opens.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(client.phone, client.name)
    }
}
