/*
 * Has the same body as DeliveryCallerHapticAction: it plays long-press haptic feedback, then
 * reports this delivery's phone and name to the caller callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

private class DeliveryCallerHapticAlternateAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val delivery: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Phone goes first and name second, matching the order the two-string callback receives.
        onCallerClick(delivery.phone, delivery.name)
    }
}
