/*
 * Helpers for a status-saver screen that read and write Compose MutableState holders: back
 * handling, a background reload of statuses, and handling of a folder chosen in the system picker.
 * Permission checks, status reads and folder processing run on Dispatchers.IO, and their results
 * are written back on the main dispatcher. A picked folder must match the current mode before its
 * read grant is persisted and saved, and only then are statuses fetched.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.util.WhatsAppStatusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Back press: close the open media preview first, otherwise leave the screen
private fun dismissOrRun(onBack: () -> Unit, selectedMedia: MutableState<WhatsAppStatusManager.StatusMedia?>) {
    if (selectedMedia.value != null) {
        selectedMedia.value = null
    } else {
        onBack()
    }
}

private fun checkAndLoadStatuses(
    context: Context,
    scope: CoroutineScope,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>,
    isLoading: MutableState<Boolean>
) {
    // Set before the launch so loading shows at once; it is cleared only after both reads below
    // finish.
    isLoading.value = true
    scope.launch(Dispatchers.IO) {
        // Both calls read isBusinessMode.value on the IO thread, so they use whatever mode is set
        // when the coroutine runs.
        val hasPerm = WhatsAppStatusManager.hasFolderPermission(context, isBusinessMode.value)
        val statuses = WhatsAppStatusManager.getStatuses(context, isBusinessMode.value)

        // All three states are assigned together on Main, so the UI never shows the new list with
        // a stale permission or loading flag.
        withContext(Dispatchers.Main) {
            hasPermission.value  = hasPerm
            statusList.value     = statuses
            isLoading.value      = false
        }
    }
}

// ── Folder picker result ──────────────────────────────────────────────────────

@Suppress("LongParameterList")
private fun onFolderPicked(
    uri: Uri?,
    context: Context,
    scope: CoroutineScope,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    currentFolder: MutableState<String>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>
) {
    // A null uri means the picker was cancelled, and no state changes.
    if (uri == null) return

    // Validate: a Business folder URI contains w4b or "whatsapp business"; the standard one must not
    val uriStr     = uri.toString().lowercase(java.util.Locale.ROOT)
    // Lowercasing with Locale.ROOT makes the match ignore case on any device locale. For example,
    // ".../WhatsApp%20Business/..." becomes "whatsapp%20business" and counts as Business.
    val isBusiness = uriStr.contains("w4b") ||
                     uriStr.contains("whatsapp%20business") ||
                     uriStr.contains("whatsapp+business") ||
                     uriStr.contains("whatsapp business")

    // On a mode mismatch the function returns before any permission is taken or URI saved.
    if (!isBusinessMode.value && isBusiness) {
        // User picked Business folder while in standard WA mode — warn them
        com.example.ui.components.TronConsoleNotifier.notify(
            context, "⚠️ Please select the WhatsApp folder (not WhatsApp Business)"
        )
        return
    }
    if (isBusinessMode.value && !isBusiness) {
        // User picked standard WA folder while in Business mode — warn them
        com.example.ui.components.TronConsoleNotifier.notify(
            context, "⚠️ Please select the WhatsApp Business folder"
        )
        return
    }

    scope.launch(Dispatchers.IO) {
        processPickedFolder(uri, context, isBusinessMode, hasPermission, currentFolder, statusList, scope)
    }
}

private fun processPickedFolder(
    uri: Uri,
    context: Context,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    currentFolder: MutableState<String>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>,
    scope: CoroutineScope
) {
    val persistable = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
    // Only the read grant is persisted, which keeps access to the tree after the app restarts.
    context.contentResolver.takePersistableUriPermission(uri, persistable)
    WhatsAppStatusManager.saveTreeUriForMode(context, uri.toString(), isBusinessMode.value)
    // This runs after the save, still on the IO coroutine launched by onFolderPicked.
    val statuses = WhatsAppStatusManager.getStatuses(context, isBusinessMode.value)

    // The state writes are posted to Main through the caller's scope.
    scope.launch(Dispatchers.Main) {
        hasPermission.value = true
        currentFolder.value = "Status"
        statusList.value    = statuses
    }
}
