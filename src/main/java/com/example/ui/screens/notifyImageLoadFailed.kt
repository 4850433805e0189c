/*
 * Shows a notice that includes the exception message, which appears as "null" if the exception has
 * no message.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private fun notifyImageLoadFailed(context: Context, e: Exception) {
    TronConsoleNotifier.notify(context, "Failed to load image: ${e.message}")
}
