/*
 * Forwards the notes to onNotesClick, with an empty string for null contactNotes. A null callback
 * does nothing.
 */
package com.example.ui.screens

internal fun NotesClick(
    onNotesClick: ((String, String, String) -> Unit)?,
    normPhone: String,
    displayName: String,
    contactNotes: String?,
) {
    onNotesClick?.invoke(normPhone, displayName, contactNotes ?: "")
}
