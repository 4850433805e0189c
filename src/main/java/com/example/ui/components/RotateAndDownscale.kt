/*
 * Rebuilds the working copy after a rotation so that corner coordinates follow the new
 * orientation.
 */
package com.example.ui.components

import android.graphics.Bitmap

/**
 * Rotates the source bitmap to the given angle and downscales it to the working size.
 */
internal suspend fun rotateAndDownscale(source: Bitmap, nextRotation: Int): Bitmap {
    return scaleDown(rotateBitmap(source, nextRotation), 1024)
}
