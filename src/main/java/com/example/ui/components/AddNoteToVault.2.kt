/*
 * Saves a new text note for a contact, then hands the dialog, loading and list states to
 * onNoteAddedOnMain on the main thread. The title and body are read from Compose state once,
 * before the vault write, so later edits to the fields do not change this save.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves a text note to the contact's vault (blank titles get a timestamped name), then finishes on the main thread.
suspend fun addNoteToVault(
    context: Context,
    phone: String,
    displayContactTitle: String,
    noteTitleState: MutableState<String>,
    noteBodyState: MutableState<String>,
    showAddNoteDialogState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    fileListState: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOnState: MutableState<Boolean>
) {
    // A title that is empty or only whitespace becomes "Note_" followed by the current epoch
    // milliseconds.
    val finalTitle = noteTitleState.value.ifBlank { "Note_${System.currentTimeMillis()}" }
    val body = noteBodyState.value
    ContactDocumentVaultManager.addTextNoteToVault(context, phone, displayContactTitle, finalTitle, body)
    withContext(Dispatchers.Main) {
        onNoteAddedOnMain(
            context,
            showAddNoteDialogState,
            coroutineScope,
            isLoadingState,
            phone,
            fileListState,
            isCloudCopyOnState
        )
    }
}
