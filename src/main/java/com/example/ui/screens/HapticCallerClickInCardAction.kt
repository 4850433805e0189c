/*
 * Behaves exactly like HapticCallerClickAction: a long-press haptic pulse, then the caller-click
 * callback with phone and name.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.EnquiryEntity

internal class HapticCallerClickInCardAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() {
        // The pulse is issued before the callback, so slow work in the callback cannot delay it.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(enquiry.phone, enquiry.name)
    }
}
