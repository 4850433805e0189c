/*
 * Handles a tap on a file's edit-note control by marking the screen as interacted with and storing
 * that file in the shared edit-dialog state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager

/**
 * EditNoteAction
 * 
 * Unit-style wrapper for activation blocks when presenting the edit details window dialog 
 * attached with individual file items.
 */
class EditNoteAction(
    private val vf: ContactDocumentVaultManager.ContactVaultFile,
    private val hasInteracted: MutableState<Boolean>,
    private val showEditNoteDialogForFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>
) : () -> Unit {
    /**
     * Both are plain state writes, so repeated taps just set the same values again.
     */
    override fun invoke() {
        hasInteracted.value = true
        showEditNoteDialogForFile.value = vf
    }
}
