/*
 * Adds a picked image to the contact's vault, then hands the result to imagePickerAttachFile on
 * the main dispatcher. That step shows a success or failure notice and, on success, reloads the
 * file list. The vault call itself runs in the caller's context.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun imagePickerLauncherAddFile(
    context: Context,
    phone: String,
    displayContactTitle: String,
    uri: Uri,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOn: MutableState<Boolean>
) {
    val created = ContactDocumentVaultManager.addFileToVault(context, phone, displayContactTitle, uri)
    // The result goes on unchecked: imagePickerAttachFile turns a null result into a "Failed to
    // attach image" notice.
    withContext(Dispatchers.Main) {
        imagePickerAttachFile(created, context, displayContactTitle, coroutineScope, isLoading, phone, fileList, isCloudCopyOn)
    }
}
