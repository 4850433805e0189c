/*
 * Binds one enquiry to a caller-click callback and pairs each click with a long-press haptic
 * pulse.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.EnquiryEntity

internal class HapticCallerClickAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() {
        // Feedback fires before the callback runs, so it still happens if the callback throws.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(enquiry.phone, enquiry.name)
    }
}
