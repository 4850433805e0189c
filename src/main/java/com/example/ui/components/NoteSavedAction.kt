/*
 * Runs after a note is saved. It hides the add-note dialog, asks reloadFiles to refresh the shared
 * list and loading state, then shows a confirmation.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.CoroutineScope

/**
 * NoteSavedAction
 * 
 * Closes the add-note dialog, reloads the file list and
 * notifies the user that the note was saved.
 */
class NoteSavedAction(
    private val context: Context,
    private val showAddNoteDialog: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val phone: String,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    private val isCloudCopyOn: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The dialog is hidden before the reload, so it stays closed even if reloadFiles throws.
        // Unlike DeleteVaultFileAction, this does not switch to the main thread, so these state
        // writes run on the caller's dispatcher.
        showAddNoteDialog.value = false
        reloadFiles(
            coroutineScope = coroutineScope,
            isLoading = isLoading,
            context = context,
            phone = phone,
            fileList = fileList,
            isCloudCopyOn = isCloudCopyOn
        )
        TronConsoleNotifier.notify(context, "✅ Note saved to Drive")
    }
}
