/*
 * Click handler that gives haptic feedback, then writes the grouped caller's raw phone and display
 * name into shared Compose state that marks the scanner target.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class CamScannerAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val activeCamScannerContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The raw phone is stored unchanged, even when blank, with no canonical-number fallback.
        activeCamScannerContact.value = Pair(grouped.rawPhone, grouped.displayName)
    }
}
