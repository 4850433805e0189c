/*
 * Click handler that vibrates, then writes the log entry's phone, the grouped display name and a
 * rating into shared Compose state that selects the contact to rate.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

class RateAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val effectiveRating: Float,
    private val activeRatingContact: MutableState<Triple<String, String, Float>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The rating is the value given at construction, so a later rating change needs a new
        // RateAction to be seen here.
        activeRatingContact.value = Triple(log.phone, grouped.displayName, effectiveRating)
    }
}
