/*
 * Reads a photo file as a bitmap and passes it, with every scanner state holder, to
 * openPickedImage. If decoding fails, it sets a user-facing notice and leaves all other state
 * untouched.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun loadPickedPhoto(
    context: Context,
    photo: File,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    isPreparing: MutableState<Boolean>,
    sourceBitmap: MutableState<Bitmap?>,
    workBitmap: MutableState<Bitmap?>,
    corners: MutableState<List<Offset>>,
    rotationDegrees: MutableIntState,
    selectedFilter: MutableState<CamScanFilter>,
    selectedShape: MutableState<CropAspectRatio>,
    isAdjusting: MutableState<Boolean>,
    cameraStarted: MutableState<Boolean>,
    stage: MutableState<ScannerStage>
) {
    // The file is wrapped as a file Uri so the same Uri-based loader used for picked documents can
    // read it.
    val uri = Uri.fromFile(photo)
    val bitmap = loadBitmapFromUri(context, uri)
    if (bitmap == null) {
        notice.value = "We couldn't read that photo. Try again, or choose a picture from your gallery instead."
        // Returning here skips openPickedImage, and this function never sets isPreparing itself.
        return
    }
    openPickedImage(
        scope, isPreparing, sourceBitmap, workBitmap, corners, rotationDegrees, selectedFilter, selectedShape, isAdjusting, cameraStarted, stage, bitmap
    )
}
