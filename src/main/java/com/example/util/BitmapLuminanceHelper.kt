/*
 * Classifies a bitmap as dark or light by sampling a grid of pixels and averaging their weighted
 * RGB luminance, and supplies text colors to match. isBitmapDark first checks a lock-guarded
 * WeakHashMap, so a result is kept only while the bitmap is still referenced elsewhere. The color
 * getters take that dark-or-light boolean and return fixed colors.
 */
package com.example.util

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import java.util.WeakHashMap

/**
 * Helper object for computing perceived luminance of a bitmap to determine
 * whether it is dark or light. Caches results in a weak-keyed map to avoid
 * recomputing luminance. Uses a sampling approach for performance.
 */
object BitmapLuminanceHelper {

    private val luminanceCache = WeakHashMap<Bitmap, Boolean>()

    /**
     * Returns true if the given Android [Bitmap] is perceived as dark, based on its
     * average perceived brightness (below 128). Utilizing the standard NTSC luminance formula:
     * L = 0.299*R + 0.587*G + 0.114*B.
     *
     * @param bitmap The Android Bitmap to evaluate, or null.
     * @return true if the bitmap is dark, false if light, null or unreadable.
     */
    fun isBitmapDark(bitmap: Bitmap?): Boolean {
        // Null or recycled bitmaps count as light and are not cached.
        if (bitmap == null || bitmap.isRecycled) return false

        synchronized(luminanceCache) {
            luminanceCache[bitmap]?.let { return it }
        }

        try {
            val width = bitmap.width
            val height = bitmap.height
            if (width <= 0 || height <= 0) return false

            var totalLuminance = 0.0
            var sampleCount = 0

            // Stepping by a sixteenth of each side gives about 16 to 17 samples per axis at any
            // size. For example, width 100 gives step 6 and x = 0, 6, …, 96, which is seventeen
            // columns. A side shorter than 16 pixels gets step 1 and is read in full.
            val stepX = (width / 16).coerceAtLeast(1)
            val stepY = (height / 16).coerceAtLeast(1)

            for (y in 0 until height step stepY) {
                for (x in 0 until width step stepX) {
                    val pixel = bitmap.getPixel(x, y)
                    // luminanceOf returns a value from 0 to 1, so scaling by 255 puts the average
                    // on the 0 to 255 scale that is compared against 128 below.
                    totalLuminance += luminanceOf(pixel) * 255f
                    sampleCount++
                }
            }

            val avgLuminance = if (sampleCount > 0) totalLuminance / sampleCount else 255.0
            val isDark = avgLuminance < 128.0

            synchronized(luminanceCache) {
                luminanceCache[bitmap] = isDark
            }
            return isDark
        } catch (e: Exception) {
            // Any exception while reading pixels returns light without caching, so the next call
            // tries again.
            return false
        }
    }

    /**
     * Provides text colors for primary title text based on background darkness.
     */
    fun getTitleColor(isDarkBackground: Boolean): Color {
        return if (isDarkBackground) Color.White else Color(0xFF0F172A)
    }

    /**
     * Provides text colors for secondary subtitle/inactive info text based on background darkness.
     */
    fun getSubtitleColor(isDarkBackground: Boolean): Color {
        return if (isDarkBackground) Color(0xFFE2E8F0) else Color(0xFF334155)
    }

    /**
     * Provides text colors for muted information/labels based on background darkness.
     */
    fun getMutedColor(isDarkBackground: Boolean): Color {
        return if (isDarkBackground) Color(0xFFCBD5E1) else Color(0xFF64748B)
    }

    /**
     * Computes the perceived luminance of a pixel color.
     *
     * @param pixel ARGB color int
     * @return Perceived luminance in [0, 1] — higher value = brighter
     */
    fun luminanceOf(pixel: Int): Float {
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        // Alpha bits are ignored, so a fully transparent black pixel counts as dark. Pure white
        // gives (0.299+0.587+0.114)*255/255 = 1.
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255f
    }

    /**
     * Computes the perceived luminance of an RGB color.
     */
    fun luminanceOf(r: Int, g: Int, b: Int): Float =
        (0.299f * r + 0.587f * g + 0.114f * b) / 255f

}
