/*
 * Shows a progress notice while a photo is compressed and uploaded.
 */
package com.example.ui.components

import android.content.Context

suspend fun compressingNotice(context: Context) {
	TronConsoleNotifier.notify(context, "Compressing & uploading to live cloud...")
}
