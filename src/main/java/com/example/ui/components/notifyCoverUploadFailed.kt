/*
 * Posts a console notice carrying the message of the upload result's exception, if any.
 */
package com.example.ui.components

import android.content.Context

private fun notifyCoverUploadFailed(context: Context, uploadRes: Result<String>) {
    TronConsoleNotifier.notify(context, "Upload failed: ${uploadRes.exceptionOrNull()?.message}")
}
