/*
 * Decodes a named asset with ImageDecoder, shrinking large images as they decode. The result is
 * wrapped in a HologramDrawableLoop only when the drawable is Animatable. Any exception is logged
 * and gives null.
 */
package com.example.util

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable

/**
 * Reads an animated image from the app's assets into a [HologramLoop] the
 * platform plays by itself.
 */
object HologramWebpReader {

    /**
     * Returns a loop for the asset [name], or null when it cannot be read or
     * does not decode to an animated drawable.
     */
    fun read(context: Context, name: String): HologramLoop? =
        try {
            // Assets are opened through the application context.
            val source = ImageDecoder.createSource(
                context.applicationContext.assets,
                name,
            )
            // Scale images down so their long edge is at most VIRTUAL_LONG_EDGE pixels.
            val drawable = ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                val longEdge = maxOf(info.size.width, info.size.height)
                if (longEdge > VIRTUAL_LONG_EDGE) {
                    // 1440 by 2560 has long edge 2560, giving 1440 × 720 / 2560 = 405 by 720;
                    // integer division truncates, and coerceAtLeast(1) turns a thin side such as 1
                    // by 3000 from 0 into 1.
                    decoder.setTargetSize(
                        (info.size.width * VIRTUAL_LONG_EDGE / longEdge).coerceAtLeast(1),
                        (info.size.height * VIRTUAL_LONG_EDGE / longEdge).coerceAtLeast(1),
                    )
                }
            }

            // A still image gives null rather than a loop that never moves.
            if (drawable !is Animatable) null else HologramDrawableLoop(drawable)
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The owner's hologram could not be read", throwable)
            null
        }

    private const val TAG = "HologramWebpReader"
    private const val VIRTUAL_LONG_EDGE = 720
}
