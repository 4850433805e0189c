/*
 * Wraps a node's content in an offscreen layer on every draw, then composites that layer back
 * through a paint that carries the blend mode.
 */
package com.example.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

/**
 * Draw node that keeps one blend paint and caches its offscreen bounds,
 * rebuilding the bounds only when the size changes.
 */
internal class HologramScreenBlendNode(
    screenBlend: BlendMode
) : Modifier.Node(), DrawModifierNode {
    private val blendPaint = Paint().apply { blendMode = screenBlend }
    var screenBlend = screenBlend
        set(value) {
            // The paint is changed in place rather than replaced, so a mode set by update takes
            // effect on the next draw.
            field = value
            blendPaint.blendMode = value
        }
    private var blendBounds = Rect.Zero
    private var preparedWidth = -1f
    private var preparedHeight = -1f

    override fun ContentDrawScope.draw() {
        val w = size.width
        val h = size.height
        // The -1 starting values force the bounds to be built on the first draw.
        if (w != preparedWidth || h != preparedHeight) {
            preparedWidth = w
            preparedHeight = h
            // Layer bounds cover the full draw surface.
            blendBounds = Rect(Offset.Zero, size)
        }
        drawContext.canvas.also { canvas ->
            canvas.saveLayer(blendBounds, blendPaint)
            drawContent()
            // restore pairs with saveLayer and is the step that composites the layer back through
            // blendPaint.
            canvas.restore()
        }
    }
}
