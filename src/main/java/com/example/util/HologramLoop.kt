/*
 * Sets the contract both loop kinds share: a natural size, and whether frames advance by
 * themselves (signalled through tick) or come from the elapsed time given to draw. It also covers
 * counted start and stop, and drawing fitted into a target.
 */
package com.example.util

import android.graphics.Canvas
import androidx.compose.runtime.State

/**
 * An animated hologram that can be drawn, centred and scaled to fit, into a
 * canvas of any size.
 */
interface HologramLoop {
    val width: Int
    val height: Int

    /** True when the loop advances by itself; false when [draw]'s elapsed time picks the frame. */
    val movesItself: Boolean

    /** Changes when a loop that moves by itself shows a new frame. */
    val tick: State<Int>

    /**
     * Called when someone starts and stops looking at the loop. Calls are
     * counted, so several viewers may share one loop.
     */
    fun start()
    /**
     * Each call should match an earlier start, so counting implementations stay balanced.
     */
    fun stop()

    /**
     * Draws the loop as it is at [elapsedMillis], centred and scaled to fit
     * into [targetWidth] by [targetHeight].
     */
    fun draw(canvas: Canvas, elapsedMillis: Long, targetWidth: Int, targetHeight: Int)
}
