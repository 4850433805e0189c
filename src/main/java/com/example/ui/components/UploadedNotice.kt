/*
 * Announces that the profile photo upload and sync succeeded.
 */
package com.example.ui.components

import android.content.Context

suspend fun uploadedNotice(context: Context) {
	TronConsoleNotifier.notify(context, "\u2705 Profile photo uploaded & synced live!")
}
