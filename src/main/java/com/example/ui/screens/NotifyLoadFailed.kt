/*
 * Shows a load-failure message through TronConsoleNotifier that includes the exception message.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun notifyLoadFailed(context: Context, e: Exception) {
    // If e.message is null, the string template inserts the text "null".
    TronConsoleNotifier.notify(
        context,
        "Failed to load image: ${e.message}"
    )
}
