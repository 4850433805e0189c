/*
 * Click handler that flips a grouped row's favorite flag by passing the requested new state to the
 * supplied callback after a haptic tick.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class FavoriteToggleAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val requestFavorite: (String, Boolean, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The canonical phone is used when the raw phone is blank, and the callback receives the
        // inverse of the current flag.
        requestFavorite.invoke(
            grouped.rawPhone.ifBlank { grouped.canonicalPhone },
            !grouped.isFavorite,
            grouped.displayName
        )
    }
}
