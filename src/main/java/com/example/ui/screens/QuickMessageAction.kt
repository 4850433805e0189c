/*
 * Click handler that plays a haptic tick, then stores a precomputed target phone and the group's
 * display name in a shared MutableState for Compose readers.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class QuickMessageAction(
    private val haptic: HapticFeedback,
    private val targetWaPhone: String,
    private val grouped: GroupedCallLog,
    private val activeQuickMessageContactDelegate: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The phone is targetWaPhone from the constructor, not the log's phone, so its choice is
        // fixed when the action is built.
        activeQuickMessageContactDelegate.value = Pair(targetWaPhone, grouped.displayName)
    }
}
