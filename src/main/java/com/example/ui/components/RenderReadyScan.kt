/*
 * Produces the final scan at full resolution from corners that were chosen on the smaller working
 * copy.
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Renders the deliverable scan from a confirmed framing: rotate the source to the chosen angle,
 * map the framing corners from working space into rotated-source space, crop to those corners
 * (keeping the rotated image if cropping fails), then apply the chosen filter.
 */
internal suspend fun renderReadyScan(
    source: Bitmap,
    work: Bitmap,
    shape: List<Offset>,
    rotationDegrees: MutableIntState,
    selectedFilter: MutableState<CamScanFilter>
): Bitmap {
    val rotated = rotateBitmap(source, rotationDegrees.intValue)
    // Each scale factor maps working-copy coordinates onto the rotated source. For example, a
    // 1024-wide working copy and a 3072-wide rotated image give scaleX 3, so x 100 becomes 300.
    // This matches only when work was built at the same rotation, as rotateAndDownscale does.
    val scaleX = rotated.width.toFloat() / work.width
    val scaleY = rotated.height.toFloat() / work.height
    val sourceCorners = shape.map { Offset(it.x * scaleX, it.y * scaleY) }
    val cropped = cropToCorners(rotated, sourceCorners) ?: rotated
    return applyDocumentFilter(cropped, selectedFilter.value)
}
