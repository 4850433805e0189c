/*
 * Pairs a bitmap with a downscaled working copy and the page corners found on that copy.
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset

/**
 * Downscales the image to a working copy and runs page-corner detection on that copy. Returns the
 * source together with its working copy and the detected corners.
 */
internal suspend fun prepareScan(bitmap: Bitmap): Triple<Bitmap, Bitmap, List<Offset>> {
    val work = scaleDown(bitmap, 1024)
    // The corners are in the working copy's pixel space, not the source's.
    val detected = detectCorners(work)
    return Triple(bitmap, work, detected)
}
