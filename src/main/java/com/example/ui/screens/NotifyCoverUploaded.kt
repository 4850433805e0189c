/*
 * Shows a console notice that the cover photo was uploaded and synced.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

suspend fun notifyCoverUploaded(context: Context) {
    TronConsoleNotifier.notify(context, "\u2705 Cover photo uploaded & synced live!")
}
