/*
 * Shows an upload-failure notice with the result's exception message; a success or message-less
 * result prints "null".
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

suspend fun notifyCoverUploadFailed(
    context: Context,
    uploadRes: Result<*>
) {
    TronConsoleNotifier.notify(context, "Upload failed: ${uploadRes.exceptionOrNull()?.message}")
}
