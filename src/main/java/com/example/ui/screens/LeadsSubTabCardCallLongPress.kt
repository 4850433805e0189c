/*
 * Packs a haptic handle, a caller callback and a lead into a no-argument function for a card's
 * long-press gesture.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity
import kotlin.jvm.functions.Function0

// Long press on a lead card: haptic feedback, then open the caller view for the lead.
private class LeadsSubTabCardCallLongPress(private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, private val onCallerClick: (phone: String, name: String) -> Unit, private val lead: BusinessContactEntity) : Function0<Unit> {
    override fun invoke() {
        // Feedback runs before the callback, which receives the lead's phone first and its name
        // second.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(lead.phone, lead.name)
    }
}
