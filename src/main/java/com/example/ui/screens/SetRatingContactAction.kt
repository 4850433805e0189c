/*
 * Click handler that plays a light haptic tick, then puts the contact's phone, display name and
 * rating into a shared MutableState, so Compose readers of that state recompose with the chosen
 * contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class SetRatingContactAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val effectiveRating: Float,
    private val activeRatingContactDelegate: MutableState<Triple<String, String, Float>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The rating is the value captured when the action was built, so a later rating change
        // shows up only in a new action.
        activeRatingContactDelegate.value = Triple(log.phone, grouped.displayName, effectiveRating)
    }
}
