/*
 * Click handler that vibrates, then puts a ringtone phone number into shared Compose state,
 * marking the number that the ringtone choice applies to.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class RingtoneAction(
    private val haptic: HapticFeedback,
    private val ringtonePhone: String,
    private val activeRingtonePhone: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The number is fixed when the action is built and is not read from a call record at click
        // time.
        activeRingtonePhone.value = ringtonePhone
    }
}
