/*
 * Shows a fixed success message through TronConsoleNotifier after the profile photo has uploaded
 * and synced.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

    internal fun notifyUploaded(context: Context) {
        TronConsoleNotifier.notify(
            context,
            "✅ Profile photo uploaded & synced live!"
        )
    }
