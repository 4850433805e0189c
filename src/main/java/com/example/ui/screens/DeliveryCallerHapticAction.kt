/*
 * Wraps the caller-click callback as a no-argument action for one delivery. The action plays
 * long-press haptic feedback and then passes the delivery's phone and name.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

private class DeliveryCallerHapticAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val delivery: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        // Feedback fires before the callback, so the user feels it even if the callback fails.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(delivery.phone, delivery.name)
    }
}
