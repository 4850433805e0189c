/*
 * Reports an image load failure and appends the exception's message, which the template prints as
 * null when absent.
 */
package com.example.ui.components

import android.content.Context

suspend fun loadFailedNotice(context: Context, e: Exception) {
	TronConsoleNotifier.notify(context, "Failed to load image: ${e.message}")
}
