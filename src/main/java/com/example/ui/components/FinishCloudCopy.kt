/*
 * Ends a cloud upload of a vault file in three steps: the id marking the upload in progress is
 * cleared, a console message reports the outcome, and the list is reloaded.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope

// Clears the syncing marker, reports the cloud copy result and reloads the file list.
suspend fun finishCloudCopy(
    uploadedUrl: String?,
    context: Context,
    isCloudSyncingFileIdState: MutableState<String?>,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    phone: String,
    fileListState: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOnState: MutableState<Boolean>
) {
    isCloudSyncingFileIdState.value = null
    // Only whether the URL is null matters here. The URL itself is not used, and the reload below
    // runs for both outcomes.
    if (uploadedUrl != null) {
        TronConsoleNotifier.notify(context, "☁️ Copied to your cloud drive")
    } else {
        TronConsoleNotifier.notify(context, "⚠️ The cloud copy did not happen")
    }
    reloadFiles(coroutineScope, isLoadingState, context, phone, fileListState, isCloudCopyOnState)
}
