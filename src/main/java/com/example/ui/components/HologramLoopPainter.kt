/*
 * Draws a HologramLoop through Compose. A caller pushes the loop time with onFrame, and each draw
 * reads that time and the loop's tick from snapshot state, so a change to either makes the painter
 * draw again.
 */
package com.example.ui.components

import android.graphics.Canvas

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

import com.example.util.HologramLoop

/**
 * Paints a [HologramLoop] as a [Painter]; each draw renders the loop at the time last given
 * to [onFrame].
 */
class HologramLoopPainter(val loop: HologramLoop) : Painter() {
    private val elapsed: MutableLongState = mutableLongStateOf(0L)

    /** The loop's own size, not the canvas it lands on. */
    override val intrinsicSize: Size
        get() = Size(loop.width.toFloat(), loop.height.toFloat())

    override fun DrawScope.onDraw() {
        // The size is truncated to whole pixels, so 99.7 becomes 99.
        paintInto(drawContext.canvas.nativeCanvas, size.width.toInt(), size.height.toInt())
    }

    fun paintInto(nativeCanvas: Canvas, targetWidth: Int, targetHeight: Int) {
        val elapsedMillis = elapsed.longValue
        // Reading the tick makes the draw observe the loop's own updates.
        loop.tick.value
        loop.draw(nativeCanvas, elapsedMillis, targetWidth, targetHeight)
    }

    /** Sets the loop time; the state read in [paintInto] makes the painter redraw. */
    fun onFrame(millis: Long) {
        // A write of the value already held counts as no change and triggers no redraw.
        elapsed.longValue = millis
    }
}
