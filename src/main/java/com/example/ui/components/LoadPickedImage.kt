/*
 * Loads a picked image from its URI into a bitmap, then either passes it to the scan-opening flow
 * or reports the failure. The preparing flag is raised before decoding starts. On success, that
 * flag and all scanner state go to openPickedImage together with the bitmap. On failure, this
 * function clears the flag itself and sets a user-facing notice.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    isPreparing: MutableState<Boolean>,
    scope: CoroutineScope,
    sourceBitmap: MutableState<Bitmap?>,
    workBitmap: MutableState<Bitmap?>,
    corners: MutableState<List<Offset>>,
    rotationDegrees: MutableIntState,
    selectedFilter: MutableState<CamScanFilter>,
    selectedShape: MutableState<CropAspectRatio>,
    isAdjusting: MutableState<Boolean>,
    cameraStarted: MutableState<Boolean>,
    stage: MutableState<ScannerStage>,
    notice: MutableState<String?>
) {
    // Raised before the suspending decode, so the flag is already true while loading runs.
    isPreparing.value = true
    val src = loadBitmapFromUri(context, uri)
    if (src != null) {
        openPickedImage(scope, isPreparing, sourceBitmap, workBitmap, corners, rotationDegrees, selectedFilter, selectedShape, isAdjusting, cameraStarted, stage, src)
    } else {
        // Only this branch clears the flag here; otherwise it would stay raised with nothing left
        // to lower it.
        isPreparing.value = false
        notice.value = "We couldn't open that picture. Try another one from your gallery."
    }
}
