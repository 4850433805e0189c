/*
 * Shows a cover-image load failure notice with the exception's message, printed as "null" when
 * absent.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

suspend fun notifyCoverLoadFailed(
    context: Context,
    e: Exception
) {
    TronConsoleNotifier.notify(context, "Failed to load cover image: ${e.message}")
}
