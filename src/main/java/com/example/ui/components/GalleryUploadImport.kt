/*
 * Saves a gallery image off the main thread through galleryUploadSaved. On success it refreshes
 * anything reading the trigger and reports the stored file name.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun galleryUploadImport(      context: Context,
    uri: Uri,
    uploadTargetCategory: MutableState<BusinessDocCategory>,
    uploadClientPhone: MutableState<String>,
    uploadClientName: MutableState<String>,
    refreshTrigger: MutableLongState) {
    // The vault write runs on Dispatchers.IO, and the caller resumes with its result afterwards.
    val imported = withContext(Dispatchers.IO) {
        galleryUploadSaved(context, uri, uploadTargetCategory, uploadClientPhone, uploadClientName)
    }
    // A null result leaves the trigger untouched and shows no notice.
    if (imported != null) {
        refreshTrigger.longValue = System.currentTimeMillis()
        TronConsoleNotifier.notify(context, "Uploaded to Drive: ${imported.fileName}")
    }
}
