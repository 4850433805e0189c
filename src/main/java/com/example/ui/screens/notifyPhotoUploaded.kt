/*
 * Tells the user, through the console notifier, that the profile photo upload finished.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier

private fun notifyPhotoUploaded(context: Context) {
    TronConsoleNotifier.notify(context, "✅ Profile photo uploaded & synced live!")
}
