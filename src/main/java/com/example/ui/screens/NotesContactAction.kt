/*
 * Returns a callback that stores phone, name and notes, in that order, as the Triple in
 * activeNotesContact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun NotesContactAction(activeNotesContact: MutableState<Triple<String, String, String>?>): (String, String, String) -> Unit {
    return { phone: String, name: String, notes: String ->
        activeNotesContact.value = Triple(phone, name, notes)
    }
}
