/*
 * Gives a light haptic tick, then hands the favourite's phone number to the selection callback; no
 * call is placed here and no name is passed.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallerEntity

/** Tap target for a favourite row. */
internal class FavouriteSelectAction(
    private val haptic: HapticFeedback,
    private val onSelectNumber: (String) -> Unit,
    private val favourite: CallerEntity,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectNumber(favourite.phone)
    }
}
