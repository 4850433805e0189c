/*
 * A no-argument click handler that gives haptic feedback and then starts a call for one captured
 * contact.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

internal class ContactCallHapticAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        // Feedback comes first, then the callback receives phone followed by name.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(contact.phone, contact.name)
    }
}
