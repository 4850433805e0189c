/*
 * Sends one vault file to the cloud drive from a screen: the file is marked as being sent, sent on
 * the IO dispatcher, and the outcome goes to finishCloudCopy, which reloads the contact's files
 * through reloadFiles.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Copies [vf] to the cloud; [isCloudSyncingFileId] holds its id until the copy has ended. */
fun copyToCloud(
    coroutineScope: CoroutineScope,
    isCloudSyncingFileId: MutableState<String?>,
    context: Context,
    isLoading: MutableState<Boolean>,
    phone: String,
    fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOn: MutableState<Boolean>,
    vf: ContactDocumentVaultManager.ContactVaultFile,
) {
    isCloudSyncingFileId.value = vf.fileId
    coroutineScope.launch {
        val uploadedUrl = ContactDocumentVaultManager.copyFileToCloud(vf, context)
        finishCloudCopy(uploadedUrl, context, isCloudSyncingFileId, coroutineScope, isLoading, phone, fileList, isCloudCopyOn)
    }
}

/**
 * Reads [phone]'s files again and puts them in place of that contact's entries in [fileList]
 * (entries of other contacts stay), with the stored cloud-copy setting.
 */
fun reloadFiles(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    context: Context,
    phone: String,
    fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    isCloudCopyOn: MutableState<Boolean>,
) {
    coroutineScope.launch {
        val others = fileList.value.filter { it.phone != phone }
        val (list, cloudCopyOn) = withContext(Dispatchers.IO) {
            (others + ContactDocumentVaultManager.getFilesForContact(context, phone))
                .sortedWith(ContactDocumentVaultManager.allVaultFilesNewestFirst) to
                ContactDocumentVaultManager.isCloudSyncAddOnActive(context)
        }
        ReloadVaultFilesAction(list, cloudCopyOn, fileList, isCloudCopyOn, isLoading)()
    }
}
