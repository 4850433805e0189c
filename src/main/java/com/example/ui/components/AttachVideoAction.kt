/*
 * Adds a picked video to the contact's vault, tells the user the result, and reloads the vault
 * list when the add succeeds. The coroutine scope and shared state are not used directly here.
 * They are passed on to reloadVaultFiles, which refreshes the file list and cloud copy flag.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encapsulates the side effects involved in attaching a video to the contact's vault.
 */
class AttachVideoAction(
    private val context: Context,
    private val phone: String,
    private val displayContactTitle: String,
    private val uri: Uri,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    private val isCloudCopyOn: MutableState<Boolean>
) {
    /**
     * A non-null result from addFileToVault means the video was stored, and only then is the list
     * reloaded. A null result leaves the current list untouched and only shows a failure notice.
     */
    suspend operator fun invoke() {
        val newFile = ContactDocumentVaultManager.addFileToVault(context, phone, displayContactTitle, uri)
        // The notices and the reload that changes Compose state are run on the main dispatcher.
        withContext(Dispatchers.Main) {
            if (newFile != null) {
                TronConsoleNotifier.notify(context, "✅ Video added to ${displayContactTitle}'s Drive")
                reloadVaultFiles(coroutineScope, isLoading, context, phone, fileList, isCloudCopyOn)
            } else {
                TronConsoleNotifier.notify(context, "❌ Failed to attach video")
            }
        }
    }
}
