/*
 * Reports a thumbnail that was saved locally but has not yet synced to the cloud.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private fun notifyThumbnailSaved(context: Context) {
    TronConsoleNotifier.notify(context, "✅ Saved local thumbnail (Cloud sync pending)")
}
