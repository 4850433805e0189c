/*
 * Click handler that plays a haptic tick, then publishes the log's phone and the group's display
 * name through a shared MutableState, so Compose readers recompose with that contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class EnquiryContactAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeEnquiryContactDelegate: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Setting the value is the whole effect; nothing here sets it back to null.
        activeEnquiryContactDelegate.value = Pair(log.phone, grouped.displayName)
    }
}

/*
 * Returns a callback that overwrites activeEnquiryContact with a pair made of its two string
 * arguments.
 */
private fun EnquiryContactAction(activeEnquiryContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { p: String, n: String -> activeEnquiryContact.value = p to n }
}
