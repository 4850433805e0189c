/*
 * Saves one status to the gallery when invoked, records its file name in the shared saved-files
 * set on success, and shows a console notice either way.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.ui.components.TronConsoleNotifier

private class SaveStatusAction(
    private val context: Context,
    private val status: com.example.util.WhatsAppStatusManager.StatusMedia,
    private val savedFilesSet: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val success = com.example.util.WhatsAppStatusManager.saveStatusToGallery(context, status)
        if (success) {
            // Assigns a new set that adds the name; a name already saved leaves the set's contents
            // unchanged.
            savedFilesSet.value = savedFilesSet.value + status.fileName
            TronConsoleNotifier.notify(context, "✅ Status saved to Gallery")
        } else {
            TronConsoleNotifier.notify(context, "❌ Failed to save status")
        }
    }
}
