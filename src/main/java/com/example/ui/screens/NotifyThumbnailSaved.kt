/*
 * Shows a fixed message through TronConsoleNotifier when a local thumbnail is saved but cloud sync
 * is still pending.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun notifyThumbnailSaved(context: Context) {
    TronConsoleNotifier.notify(
        context,
        "✅ Saved local thumbnail (Cloud sync pending)"
    )
}
