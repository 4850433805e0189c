/*
 * Builds one row of the vault file list. It takes the file at the given position in items and
 * checks whether that file is the one currently being synced to the cloud. Each row interaction is
 * wrapped in an action object kept with remember, and all of it is passed to VaultFileRow. The
 * shared MutableState holders go into those actions, so a tap on a row changes dialog, delete,
 * sync and loading state that the rest of the screen reads.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope

/**
 * Aggregates dependencies and state for rendering an individual file row in the vault list.
 */
class ContactFilesVaultItemContent(
    private val items: List<ContactDocumentVaultManager.ContactVaultFile>,
    private val isTron: Boolean,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val phone: String,
    private val isCloudSyncingFileId: MutableState<String?>,
    private val hasInteracted: MutableState<Boolean>,
    private val showEditNoteDialogForFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    private val pendingDeleteFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    private val isCloudCopyOn: MutableState<Boolean>,
    private val pendingCloudSyncFileId: MutableState<String?>,
    private val showCloudConsentDialog: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val file = items[i]
        // Only one file can show as syncing at a time, because the shared holder keeps a single
        // id. The row is marked only when that id equals this file's fileId.
        val isSyncing = isCloudSyncingFileId.value == file.fileId
        val tronAccent = isTron

        // Each action is recreated only when one of its remember keys changes. A row keeps the
        // same action objects across recompositions until it shows a different file.
        val openAction = remember(context, file) { OpenVaultFileAction(context, file) }
        val editNoteAction = remember(file) { EditVaultFileNoteAction(file, hasInteracted, showEditNoteDialogForFile) }
        val deleteAction = remember(file) { DeleteVaultFileAction(file, hasInteracted, pendingDeleteFile) }
        val secondaryAction = remember(file, context) { VaultFileSecondaryAction(file, context) }
        // Cloud sync also gets fileList and isLoading, so it can change the whole list and the
        // loading indicator, not just this row.
        val cloudSyncAction = remember(file, coroutineScope, context, phone) { CloudSyncVaultFileAction(
            file, isCloudCopyOn, hasInteracted, pendingCloudSyncFileId, showCloudConsentDialog,
            coroutineScope, isCloudSyncingFileId, context, isLoading, phone, fileList
        ) }

        VaultFileRow(
            file,
            isSyncing,
            tronAccent,
            openAction,
            editNoteAction,
            deleteAction,
            secondaryAction,
            cloudSyncAction
        )
    }
}
