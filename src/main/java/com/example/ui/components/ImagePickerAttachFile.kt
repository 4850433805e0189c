/*
 * Reports the outcome of adding an image to a contact's vault, with a notice naming the contact's
 * title. On success it also reloads the file list through the shared scope and state.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope

fun imagePickerAttachFile(
    created: ContactDocumentVaultManager.ContactVaultFile?,
    context: Context,
    displayContactTitle: String,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    phone: String,
    fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOn: MutableState<Boolean>
) {
    // A null created value is the only failure signal this function checks.
    if (created != null) {
        TronConsoleNotifier.notify(context, "✅ Image added to ${displayContactTitle}'s Drive")
        // Reloading happens only on success, so a failed add leaves fileList and isLoading
        // untouched.
        reloadFiles(coroutineScope, isLoading, context, phone, fileList, isCloudCopyOn)
    } else {
        TronConsoleNotifier.notify(context, "❌ Failed to attach image")
    }
}
