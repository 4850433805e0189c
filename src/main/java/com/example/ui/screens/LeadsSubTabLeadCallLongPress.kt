/*
 * Holds a haptic handle, a caller callback and one lead, so a no-argument invoke can serve as a
 * long-press handler.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity
import kotlin.jvm.functions.Function0

// Long press on a lead: haptic feedback, then open the caller view for the lead.
private class LeadsSubTabLeadCallLongPress(private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, private val onCallerClick: (phone: String, name: String) -> Unit, private val lead: BusinessContactEntity) : Function0<Unit> {
    override fun invoke() {
        // The feedback fires first, then the callback gets phone and name in its declared order.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(lead.phone, lead.name)
    }
}
