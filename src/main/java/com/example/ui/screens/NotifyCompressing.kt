/*
 * Shows a fixed progress message through TronConsoleNotifier while a photo is compressed and
 * uploaded.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

internal fun notifyCompressing(context: Context) {
    TronConsoleNotifier.notify(context, "Compressing & uploading to live cloud...")
}
