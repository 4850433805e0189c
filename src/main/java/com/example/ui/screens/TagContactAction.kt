/*
 * Click handler that plays a haptic tick, then stores the log's phone, the group's display name
 * and the current tag in a shared MutableState for Compose readers.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity

internal class TagContactAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val contactTag: String,
    private val activeTagContactDelegate: MutableState<Triple<String, String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The tag is the value captured at construction, so readers see it as it was when the
        // action was created.
        activeTagContactDelegate.value = Triple(log.phone, grouped.displayName, contactTag)
    }
}

/*
 * Returns a no-argument callback that sets activeTagContact to the bound contact's phone, name and
 * tag, in that order.
 */
private fun TagContactAction(
    activeTagContact: MutableState<Triple<String, String, String>?>,
    contact: CallerEntity,
): () -> Unit {
    return { activeTagContact.value = Triple(contact.phone, contact.name, contact.tag) }
}
