/*
 * Removes one file from a contact's vault, then refreshes the shared Compose state by clearing the
 * pending-delete selection, reloading the list through reloadFiles and showing a notice. The
 * delete call runs on whatever dispatcher invokes this, and only the follow-up state updates are
 * switched to the main thread.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DeleteVaultFileAction
 * 
 * Deletes a vaulted file, then on the main thread clears the pending
 * deletion, reloads the file list and shows a notification.
 */
class DeleteVaultFileAction(
    private val context: Context,
    private val phone: String,
    private val vf: ContactDocumentVaultManager.ContactVaultFile,
    private val pendingDeleteFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    private val isCloudCopyOn: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        ContactDocumentVaultManager.deleteFileFromVault(context, phone, vf.fileId)
        // These steps run only after deleteFileFromVault returns, so if it throws, the pending
        // selection stays set and no reload happens.
        withContext(Dispatchers.Main) {
            pendingDeleteFile.value = null
            // Reload updated list
            reloadFiles(
                coroutineScope = coroutineScope,
                isLoading = isLoading,
                context = context,
                phone = phone,
                fileList = fileList,
                isCloudCopyOn = isCloudCopyOn
            )
            TronConsoleNotifier.notify(context, "File deleted")
        }
    }
}
