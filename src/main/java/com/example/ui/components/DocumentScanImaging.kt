/*
 * The image steps the document scanner's pieces call: decoding a picked picture, scaling it to the
 * working size, turning it, finding the page on it (DocumentEdgeDetector.detectDocumentBounds on
 * a small luminance copy), cropping to the page's box and the CamScanFilter looks. openPickedImage
 * takes a decoded picture into the scanner's edit stage.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.util.DocumentEdgeDetector
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The longest side of the luminance copy the page detector reads. */
private const val DETECTOR_SIDE = 160

/** Decodes [uri] as a picture; null when it is not one or cannot be read. */
internal suspend fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        SafeLog.w("DocScanner", "The picture could not be read: ${e.javaClass.simpleName}")
        null
    }
}

/** A copy whose longest side is at most [maxSide]; a smaller picture is returned as it is. */
internal fun scaleDown(source: Bitmap, maxSide: Int): Bitmap {
    val longest = maxOf(source.width, source.height)
    if (longest <= maxSide) return source
    val scale = maxSide.toFloat() / longest
    return Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
}

/** [source] turned clockwise by [degrees] (a multiple of 90). */
internal fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
    if (degrees % 360 == 0) return source
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}

/**
 * The page's corners on [work], top-left, top-right, bottom-right and bottom-left, as the edge
 * detector finds them on a small copy; the whole picture when it finds no page.
 */
internal suspend fun detectCorners(work: Bitmap): List<Offset> = withContext(Dispatchers.Default) {
    val small = scaleDown(work, DETECTOR_SIDE)
    val pixels = IntArray(small.width * small.height)
    small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
    val luminance = DoubleArray(pixels.size) { luminanceOf(pixels[it]) }
    val bounds = DocumentEdgeDetector.detectDocumentBounds(luminance, small.width, small.height)
    val sx = work.width.toFloat() / small.width
    val sy = work.height.toFloat() / small.height
    if (bounds == null) {
        listOf(Offset(0f, 0f), Offset(work.width.toFloat(), 0f), Offset(work.width.toFloat(), work.height.toFloat()), Offset(0f, work.height.toFloat()))
    } else {
        listOf(
            Offset(bounds.topLeftX * sx, bounds.topLeftY * sy),
            Offset(bounds.topRightX * sx, bounds.topRightY * sy),
            Offset(bounds.bottomRightX * sx, bounds.bottomRightY * sy),
            Offset(bounds.bottomLeftX * sx, bounds.bottomLeftY * sy),
        )
    }
}

/** [work] cut to the box around [corners]; null when that box is empty. */
internal fun cropToCorners(work: Bitmap, corners: List<Offset>): Bitmap? {
    if (corners.isEmpty()) return null
    val left = corners.minOf { it.x }.toInt().coerceIn(0, work.width)
    val top = corners.minOf { it.y }.toInt().coerceIn(0, work.height)
    val right = corners.maxOf { it.x }.toInt().coerceIn(0, work.width)
    val bottom = corners.maxOf { it.y }.toInt().coerceIn(0, work.height)
    if (right - left < 1 || bottom - top < 1) return null
    return Bitmap.createBitmap(work, left, top, right - left, bottom - top)
}

/** [src] with [filter]'s look; ORIGINAL gives [src] itself. */
internal fun applyDocumentFilter(src: Bitmap, filter: CamScanFilter): Bitmap {
    if (filter == CamScanFilter.ORIGINAL) return src
    val pixels = IntArray(src.width * src.height)
    src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
    for (i in pixels.indices) {
        val c = pixels[i]
        val y = luminanceOf(c).toInt()
        pixels[i] = when (filter) {
            CamScanFilter.MAGIC_COLOR -> {
                // Lighter and with more contrast: each channel stretched around the middle and lifted.
                fun lift(v: Int) = ((v - 128) * 1.3 + 148).toInt().coerceIn(0, 255)
                argb(lift((c shr 16) and 0xFF), lift((c shr 8) and 0xFF), lift(c and 0xFF))
            }
            CamScanFilter.BW_SHARP -> if (y < 128) argb(0, 0, 0) else argb(255, 255, 255)
            CamScanFilter.GRAYSCALE -> argb(y, y, y)
            CamScanFilter.DARK_INVERT -> argb(255 - y, 255 - y, 255 - y)
            CamScanFilter.ORIGINAL -> c
        }
    }
    val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    out.setPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
    return out
}

/**
 * Takes a decoded picture into the edit stage: the working copy and the page's corners are made
 * off the main thread (prepareScan), then every adjustment starts afresh.
 */
internal fun openPickedImage(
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
    stage: MutableState<ScannerStage>,
    bitmap: Bitmap,
) {
    isPreparing.value = true
    scope.launch {
        val (source, work, detected) = withContext(Dispatchers.Default) { prepareScan(bitmap) }
        sourceBitmap.value = source
        workBitmap.value = work
        corners.value = detected
        rotationDegrees.intValue = 0
        selectedFilter.value = CamScanFilter.ORIGINAL
        selectedShape.value = CropAspectRatio.FREE
        isAdjusting.value = false
        cameraStarted.value = false
        stage.value = ScannerStage.EDIT
        isPreparing.value = false
    }
}

private fun luminanceOf(color: Int): Double =
    0.299 * ((color shr 16) and 0xFF) + 0.587 * ((color shr 8) and 0xFF) + 0.114 * (color and 0xFF)

private fun argb(r: Int, g: Int, b: Int): Int = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
