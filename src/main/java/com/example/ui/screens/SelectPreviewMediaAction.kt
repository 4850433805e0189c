/*
 * Holds one status item and, when invoked as a no-argument callback, makes it the selected preview
 * media.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private class SelectPreviewMediaAction(
    private val status: com.example.util.WhatsAppStatusManager.StatusMedia,
    private val selectedPreviewMedia: MutableState<com.example.util.WhatsAppStatusManager.StatusMedia?>
) : () -> Unit {
    override fun invoke() { selectedPreviewMedia.value = status }
}
