/*
 * Reacts to the result of attaching a picked document to a contact's vault and notifies the user
 * either way.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope

// Reports whether the picked document was attached; reloads the file list on success.
suspend fun onDocumentPicked(
    created: ContactDocumentVaultManager.ContactVaultFile?,
    context: Context,
    displayContactTitle: String,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    phone: String,
    fileListState: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOnState: MutableState<Boolean>
) {
    // Null means attaching failed. In that case only the failure message shows, and the list is
    // not reloaded.
    if (created != null) {
        // The contact title is used only to fill in this success message.
        TronConsoleNotifier.notify(context, "✅ File added to $displayContactTitle's Drive")
        reloadFiles(coroutineScope, isLoadingState, context, phone, fileListState, isCloudCopyOnState)
    } else {
        TronConsoleNotifier.notify(context, "❌ Failed to attach file")
    }
}
