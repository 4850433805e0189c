/*
 * Shows an upload error notice built from the exception's message, which reads as null when the
 * message is absent.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

internal suspend fun galleryUploadErrorNotice(context: Context, e: Exception) {
    TronConsoleNotifier.notify(context, "Upload error: ${e.message}")
}
