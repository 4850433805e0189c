/*
 * After a folder is picked, stores its tree URI under the current business-mode flag, then on the
 * main thread shows a notice and starts a fresh status check with the same shared states.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.ui.components.TronConsoleNotifier

import kotlinx.coroutines.CoroutineScope

suspend fun handleFolderPicked(
    context: Context,
    uri: Uri,
    isBusinessMode: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    statusList: MutableState<List<com.example.util.WhatsAppStatusManager.StatusMedia>>
) {
    // Runs on the caller's dispatcher before the switch to Main, so the URI is stored before the
    // reload starts.
    com.example.util.WhatsAppStatusManager.saveTreeUri(context, isBusinessMode.value, uri)
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "✅ Folder permission granted!")
        checkAndLoadStatuses(
            coroutineScope = coroutineScope,
            isLoading = isLoading,
            context = context,
            isBusinessMode = isBusinessMode,
            hasPermission = hasPermission,
            statusList = statusList
        )
    }
}
