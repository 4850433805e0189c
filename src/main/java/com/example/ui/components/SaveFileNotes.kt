/*
 * Replaces the notes of one vault file, found by the target's phone and file id, with the state's
 * current text, and returns the manager's Boolean result.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

internal suspend fun saveFileNotes(
    context: Context,
    target: ContactDocumentVaultManager.ContactVaultFile,
    notesToSave: MutableState<String>
): Boolean {
    return ContactDocumentVaultManager.updateFileNotes(
        context,
        target.phone,
        target.fileId,
        notesToSave.value
    )
}
