/*
 * Wraps one caller record as a no-argument callback that passes its phone, name and current notes
 * to the edit handler.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity

/**
 * EditNoteAction - Action to edit a note.
 */
class EditNoteAction(
    private val onEditNote: (phone: String, name: String, existingNote: String) -> Unit,
    private val caller: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onEditNote(caller.phone, caller.name, caller.notes)
    }
}
