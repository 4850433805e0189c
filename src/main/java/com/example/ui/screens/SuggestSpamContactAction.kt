/*
 * Click handler that plays a haptic tick, then stores the log's phone and the group's display name
 * in a shared MutableState for Compose readers.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class SuggestSpamContactAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeSuggestSpamContactDelegate: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The phone comes from the log entry, not from the group's raw phone.
        activeSuggestSpamContactDelegate.value = Pair(log.phone, grouped.displayName)
    }
}
