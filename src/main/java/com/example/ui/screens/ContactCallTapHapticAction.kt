/*
 * A no-argument handler for a contact call tap, pairing a long-press haptic pulse with the call
 * callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

internal class ContactCallTapHapticAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        // Haptic first, then onCallerClick gets the phone as its first argument and the name as
        // its second.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(contact.phone, contact.name)
    }
}
