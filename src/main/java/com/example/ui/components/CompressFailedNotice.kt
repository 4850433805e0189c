/*
 * Reports that compressing the photo failed.
 */
package com.example.ui.components

import android.content.Context

suspend fun compressFailedNotice(context: Context) {
	TronConsoleNotifier.notify(context, "Failed to compress photo")
}
