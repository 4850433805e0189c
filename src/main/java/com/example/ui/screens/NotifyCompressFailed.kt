/*
 * Shows a fixed error message through TronConsoleNotifier when photo compression fails.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun notifyCompressFailed(context: Context) {
    TronConsoleNotifier.notify(context, "Failed to compress photo")
}
