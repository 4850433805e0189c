/*
 * Works the same way as CallerLongPressAction: invoking it plays long-press haptic feedback and
 * then hands the contact's phone and name to the caller callback.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.data.model.NetworkingContactEntity

internal class CallerLongPressActionAlt(
    private val haptic: HapticFeedback,
    private val onCallerClick: (String, String?) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onCallerClick(contact.phone, contact.name)
    }
}
