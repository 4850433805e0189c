/*
 * Click handler that plays a haptic tick, then stores the contact's phone and display name in a
 * shared MutableState, so Compose readers of that state recompose with the chosen contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class FollowUpContactAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeFollowUpContactDelegate: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The phone comes from the single log entry and the name from the grouped row.
        activeFollowUpContactDelegate.value = Pair(log.phone, grouped.displayName)
    }
}

/*
 * Returns a two-string callback whose arguments, in the given order, replace the pair held in
 * activeFollowUpContact.
 */
private fun FollowUpContactAction(activeFollowUpContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { p: String, n: String -> activeFollowUpContact.value = p to n }
}
