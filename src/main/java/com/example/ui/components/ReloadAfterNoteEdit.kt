/*
 * Finishes a note edit in three steps: clearing the edited file from state closes the dialog, the
 * list is reloaded with the same scope and states, and a console message follows.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope

// Closes the edit-note dialog, reloads the file list and reports success.
suspend fun reloadAfterNoteEdit(
    context: Context,
    showEditNoteDialogForFileState: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    phone: String,
    fileListState: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOnState: MutableState<Boolean>
) {
    // Null means no file is being edited, which hides the edit dialog.
    showEditNoteDialogForFileState.value = null
    reloadFiles(coroutineScope, isLoadingState, context, phone, fileListState, isCloudCopyOnState)
    TronConsoleNotifier.notify(context, "✅ Notes updated")
}
