/*
 * Shows a console notice saying that compressing a photo failed.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

internal suspend fun galleryCompressFailedNotice(context: Context) {
    TronConsoleNotifier.notify(context, "Failed to compress photo")
}
