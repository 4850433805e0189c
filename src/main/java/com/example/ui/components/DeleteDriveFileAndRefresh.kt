/*
 * Runs the deletion on the IO dispatcher. When it returns, clears the pending-delete state,
 * updates the refresh timestamp and notifies the user.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteDriveFileAndRefresh(
    context: Context,
    target: ContactDocumentVaultManager.ContactVaultFile,
    fileToDelete: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    refreshTrigger: MutableLongState
) {
    withContext(Dispatchers.IO) {
        deleteDriveFile(context, target)
    }
    // Because withContext suspends until the delete returns, this selection is reset only after
    // the delete call finishes.
    fileToDelete.value = null
    refreshTrigger.longValue = System.currentTimeMillis()
    TronConsoleNotifier.notify(context, "Document deleted")
}
