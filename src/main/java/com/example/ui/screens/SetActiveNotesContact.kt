/*
 * Writes the phone, name and current notes text as one Triple into the shared active-notes state,
 * replacing any earlier value.
 */
package com.example.ui.screens

import kotlin.Triple

private class SetActiveNotesContact(
    private val activeNotesContact: androidx.compose.runtime.MutableState<Triple<String, String, String?>?>
) : kotlin.jvm.functions.Function3<String, String, String, Unit> {
    override fun invoke(phone: String, name: String, currentNotes: String) {
        activeNotesContact.value = Triple(phone, name, currentNotes)
    }
}
