/*
 * Plays long-press haptic feedback and then reports the bound contact, packaged as a no-argument
 * function.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.data.model.NetworkingContactEntity

internal class CallerLongPressAction(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String?) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Feedback fires before the callback, which receives the phone first and the nullable name
        // second.
        onCallerClick(contact.phone, contact.name)
    }
}
