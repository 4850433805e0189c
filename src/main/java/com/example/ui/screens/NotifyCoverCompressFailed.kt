/*
 * Shows a console notice that compressing the cover photo failed.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

suspend fun notifyCoverCompressFailed(context: Context) {
    TronConsoleNotifier.notify(context, "Failed to compress cover photo")
}
