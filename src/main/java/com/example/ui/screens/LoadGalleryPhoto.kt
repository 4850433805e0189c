/*
 * Decodes a gallery photo from its URI with 1024 passed as the size limit. Then, on the main
 * thread, it either makes the photo the selected image or shows a failure notice.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.ui.components.TronConsoleNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGalleryPhoto(
    context: Context,
    uri: Uri,
    selectedBitmap: MutableState<Bitmap?>,
    analysisResult: MutableState<CalorieAnalysisResult?>
) {
    val bitmap = loadScaledBitmapFromUri(context, uri, 1024)
    // UI state and notifications are updated on the main thread
    withContext(Dispatchers.Main) {
        if (bitmap != null) {
            selectedBitmap.value = bitmap
            // The earlier result is dropped because it belongs to the previous photo.
            analysisResult.value = null
        } else {
            TronConsoleNotifier.notify(context, "⚠️ Failed to load photo. Please try another image.")
        }
    }
}
