/*
 * Maps picture coordinates into the box by scaling, then offsetting: scale 2 and offsetX 10 send x
 * 3 to 16.
 */
package com.example.ui.components

/** How the whole picture sits inside the on-screen box once scaled to fit. */
internal class PictureFit(val scale: Float, val offsetX: Float, val offsetY: Float) {
    fun mapX(x: Float): Float = offsetX + x * scale

    fun mapY(y: Float): Float = offsetY + y * scale
}
