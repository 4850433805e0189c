/*
 * Adds a picked document to the contact's vault through
 * ContactDocumentVaultManager.addFileToVault. It then passes the result and the shared Compose
 * state to docPickerAttachFile. The vault call runs in the caller's coroutine context; only the
 * attach step is moved to the main dispatcher.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun docPickerLauncherAddFile(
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
    // The attach step gets the same phone, title, scope and state objects, so whatever it changes
    // is what the calling screen observes.
    withContext(Dispatchers.Main) {
        docPickerAttachFile(created, context, displayContactTitle, coroutineScope, isLoading, phone, fileList, isCloudCopyOn)
    }
}
