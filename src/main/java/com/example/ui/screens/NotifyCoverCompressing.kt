/*
 * Shows a console notice that the cover photo is being compressed and uploaded.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

suspend fun notifyCoverCompressing(context: Context) {
    TronConsoleNotifier.notify(context, "Compressing & uploading cover photo...")
}
