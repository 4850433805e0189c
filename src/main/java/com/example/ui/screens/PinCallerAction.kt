/*
 * Click handler that vibrates briefly and then toggles the caller's pinned state through the
 * supplied callback, passing a phone number and the display name.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class PinCallerAction(
    private val haptic: HapticFeedback,
    private val togglePinnedCaller: (String, String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Fall back to the canonical number when no raw number is known
        val pinRaw = grouped.rawPhone.ifBlank { grouped.canonicalPhone }
        // This class keeps no pinned flag, so whether this call pins or unpins is decided entirely
        // by the callback.
        togglePinnedCaller(pinRaw, grouped.displayName)
    }
}
