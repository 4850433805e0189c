package com.example.ui.components

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.example.util.HologramAssets
import com.example.util.HologramLoop
import kotlinx.coroutines.awaitCancellation

/**
 * Remembers a [HologramLoopPainter] for [loop] and drives it while in composition.
 *
 * When [animated] is false the painter is shown at time 0 with no driver. Otherwise the loop is
 * started; a loop that moves itself is simply kept alive, any other loop is stepped on every frame
 * with the milliseconds elapsed since the effect started. The loop is stopped when the effect ends.
 */
@Composable
fun rememberHologramLoopPainter(loop: HologramLoop?, animated: Boolean): HologramLoopPainter? {
    // Keyed on loop only, so a new loop yields a new painter and a null loop yields a null
    // painter; toggling animated keeps the same painter.
    val painter = remember(loop) { loop?.let(::HologramLoopPainter) }

    // Changing painter or animated cancels the running effect, whose finally block stops the loop,
    // before the new one starts.
    LaunchedEffect(painter, animated) {
        val p = painter ?: return@LaunchedEffect
        if (!animated) {
            // Not animated: show the first frame, no driver.
            p.onFrame(0L)
            return@LaunchedEffect
        }
        p.loop.start()
        try {
            if (p.loop.movesItself) {
                // The loop advances on its own; just keep it running until the effect is cancelled.
                awaitCancellation()
            } else {
                // The frame time arrives in nanoseconds and is divided down to milliseconds before
                // start is subtracted: a frame at 5_016_000_000 ns with start 5000 gives
                // onFrame(16).
                val start = SystemClock.uptimeMillis()
                while (true) {
                    // Each withFrameNanos suspends until the next frame, so the loop runs once per
                    // frame and ends only by cancellation.
                    withFrameNanos { nanos -> p.onFrame(nanos / 1_000_000L - start) }
                }
            }
        } finally {
            // Stop the loop however the effect ends.
            p.loop.stop()
        }
    }
    return painter
}

/** The [HologramLoop] loaded by [HologramAssets], or null while it is not available. */
@Composable
fun rememberHologramLoop(): HologramLoop? {
    val context = LocalContext.current
    val loop = remember { mutableStateOf<HologramLoop?>(null) }
    // The value stays null until the load returns, and a new context reloads it.
    LaunchedEffect(context) { loop.value = HologramAssets.loop(context) }
    return loop.value
}

/** The still image loaded by [HologramAssets], or null while it is not available. */
@Composable
fun rememberHologramStill(): ImageBitmap? {
    val context = LocalContext.current
    val still = remember { mutableStateOf<ImageBitmap?>(null) }
    // A null still from HologramAssets leaves the state null, so callers keep getting null.
    LaunchedEffect(context) { still.value = HologramAssets.still(context)?.asImageBitmap() }
    return still.value
}

/**
 * Renders a hologram loop, or the [bitmap] alone when there is no loop. [animated] turns the loop
 * driver on/off. [scale] only applies to the single-bitmap fallback path.
 */
@Composable
fun HologramLoopImage(
    loop: HologramLoop?,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    scale: ContentScale = ContentScale.Fit
) {
    val painter = rememberHologramLoopPainter(loop, animated)
    if (painter != null) {
        // The bitmap, fitted and centred, is drawn as the backdrop; the painter draws on top of it.
        Canvas(modifier) {
            // The size checks keep the fit ratio from dividing by zero and skip the backdrop on an
            // empty canvas.
            if (bitmap != null && bitmap.width > 0 && bitmap.height > 0 &&
                size.width > 0f && size.height > 0f
            ) {
                // The smaller ratio fits the whole bitmap: a 200×100 canvas with a 50×50 bitmap
                // gives fit 2, a 100×100 image at offset (50, 0).
                val fit = minOf(size.width / bitmap.width, size.height / bitmap.height)
                // A destination size of at least 1 keeps a tiny bitmap drawable after scaling.
                val dw = (bitmap.width * fit).coerceAtLeast(1f)
                val dh = (bitmap.height * fit).coerceAtLeast(1f)
                drawImage(
                    bitmap,
                    dstOffset = IntOffset(((size.width - dw) / 2f).toInt(), ((size.height - dh) / 2f).toInt()),
                    dstSize = IntSize(dw.toInt().coerceAtLeast(1), dh.toInt().coerceAtLeast(1))
                )
            }
            // The canvas size is truncated to whole pixels, and painting after drawImage puts the
            // loop over the backdrop.
            painter.paintInto(drawContext.canvas.nativeCanvas, size.width.toInt(), size.height.toInt())
        }
    } else if (bitmap != null) {
        // With no loop, scale applies here alone, and nothing is drawn when bitmap is null too.
        Image(bitmap, contentDescription = null, modifier = modifier, contentScale = scale)
    }
}
