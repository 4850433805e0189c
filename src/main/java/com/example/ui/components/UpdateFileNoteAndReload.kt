/*
 * Writes edited notes for one vault file, then closes the edit dialog and reloads through
 * reloadAfterNoteEdit on the main thread.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the trimmed notes for a vault file, then refreshes the dialog on the main thread.
suspend fun updateFileNoteAndReload(
    context: Context,
    phone: String,
    vf: ContactDocumentVaultManager.ContactVaultFile,
    notesInputState: MutableState<String>,
    showEditNoteDialogForFileState: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    fileListState: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOnState: MutableState<Boolean>
) {
    // Only the file's id identifies the record. Input such as "  call back  " is stored as "call
    // back". If this write throws, the main-thread step is never reached.
    ContactDocumentVaultManager.updateFileNotes(context, phone, vf.fileId, notesInputState.value.trim())
    // This makes the state writes inside reloadAfterNoteEdit run on the main thread.
    withContext(Dispatchers.Main) {
        reloadAfterNoteEdit(
            context,
            showEditNoteDialogForFileState,
            coroutineScope,
            isLoadingState,
            phone,
            fileListState,
            isCloudCopyOnState
        )
    }
}
