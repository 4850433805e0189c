/*
 * Writes edited notes on the IO dispatcher. Once the write returns, it clears the file being
 * edited, bumps the refresh timestamp and shows a confirmation.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEditedNotes(
    context: Context,
    target: ContactDocumentVaultManager.ContactVaultFile,
    newNotesText: MutableState<String>,
    editingFileNotes: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    refreshTrigger: MutableLongState
) {
    withContext(Dispatchers.IO) {
        saveFileNotes(context, target, newNotesText)
    }
    // These state writes run only after the IO block has finished.
    editingFileNotes.value = null
    refreshTrigger.longValue = System.currentTimeMillis()
    TronConsoleNotifier.notify(context, "Notes updated!")
}
