/*
 * Shows a console notice when a photo could not be compressed.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private fun notifyCompressFailed(context: Context) {
    TronConsoleNotifier.notify(context, "Failed to compress photo")
}
