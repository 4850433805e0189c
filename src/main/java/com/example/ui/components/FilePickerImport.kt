/*
 * Imports a picked document on the IO dispatcher, then, only when a file comes back, bumps the
 * refresh trigger and posts a notice naming the imported file.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun filePickerImport(      context: Context,
    uri: Uri,
    uploadClientPhone: MutableState<String>,
    uploadClientName: MutableState<String>,
    refreshTrigger: MutableLongState) {
    val imported = withContext(Dispatchers.IO) {
        filePickerSaved(context, uri, uploadClientPhone, uploadClientName)
    }
    if (imported != null) {
        // A fresh timestamp gives the trigger a new value, so anything reading it sees a change.
        refreshTrigger.longValue = System.currentTimeMillis()
        TronConsoleNotifier.notify(context, "Document imported: ${imported.fileName}")
    }
}
