/*
 * On tap, gives a haptic tick and then stores targetWaPhone in the shared addressSharePhone state;
 * unlike location sharing, no callback is invoked.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class ShareAddressAction(
    private val haptic: HapticFeedback,
    private val targetWaPhone: String,
    private val addressSharePhone: androidx.compose.runtime.MutableState<String?>
) : kotlin.Function0<Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        addressSharePhone.value = targetWaPhone
    }
}
