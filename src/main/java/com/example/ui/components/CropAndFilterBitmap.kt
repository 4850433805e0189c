/*
 * Crops the working bitmap to the given corner points and applies the currently selected filter,
 * returning null when the crop fails.
 */
package com.example.ui.components

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun cropAndFilterBitmap(work: Bitmap, shape: List<Offset>, selectedFilter: MutableState<CamScanFilter>): Bitmap? {
    val cropResult = cropToCorners(work = work, corners = shape) ?: return null
    return applyDocumentFilter(src = cropResult, filter = selectedFilter.value)
}
