/*
 * Click handler that gives a haptic tick and then writes the caller's phone, display name and
 * current note as one Triple into shared Compose state, so any composable reading that state sees
 * which contact's notes to show.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

class NotesAction(
    private val haptic: HapticFeedback,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val contactNote: String,
    private val activeNotesContact: MutableState<Triple<String, String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The phone comes from the single log entry, while the name comes from the grouped record.
        activeNotesContact.value = Triple(log.phone, grouped.displayName, contactNote)
    }
}
