/*
 * Handles a file's cloud-copy control in one of two ways, depending on the shared cloud-copy
 * switch. With the switch off, it records the file id and raises the consent dialog, leaving the
 * copy for later. With it on, it passes all the shared state straight to copyToCloud.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.CoroutineScope

/**
 * CloudCopyAction
 * 
 * Copies a vault file to the cloud when cloud copy is enabled;
 * otherwise remembers the file and asks for cloud consent first.
 */
class CloudCopyAction(
    private val vf: ContactDocumentVaultManager.ContactVaultFile,
    private val isCloudCopyOn: MutableState<Boolean>,
    private val hasInteracted: MutableState<Boolean>,
    private val pendingCloudSyncFileId: MutableState<String?>,
    private val showCloudConsentDialog: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isCloudSyncingFileId: MutableState<String?>,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val phone: String,
    private val fileList: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>
) : () -> Unit {
    override fun invoke() {
        if (!isCloudCopyOn.value) {
            hasInteracted.value = true
            // Only the id is kept, so tapping another file before consent is given replaces this
            // one.
            pendingCloudSyncFileId.value = vf.fileId
            showCloudConsentDialog.value = true
            return
        }
        
        copyToCloud(
            coroutineScope,
            isCloudSyncingFileId,
            context,
            isLoading,
            phone,
            fileList,
            isCloudCopyOn,
            vf
        )
    }
}
