/*
 * Builds the outline of a cut-corner shape. The dp cut is turned into pixels at the current
 * density, clamped, and traced by dialerCutPath.
 */
package com.example.ui.screens

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min
import androidx.compose.ui.graphics.Path
import com.example.ui.components.tronCallCutPath

/**
 * Shape with a cut corner. [cut] is the cut size in dp, clamped to half the
 * shorter side; a cut of zero gives a plain rectangle.
 */
@Immutable
private data class DialerCutShape(val cut: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Example: in a 100×40 px box the limit is 20 px, so a 30 px cut becomes 20. A negative
        // cut becomes 0 and falls through to the rectangle.
        val c = with(density) { cut.toPx() }
            .coerceIn(0f, min(size.width, size.height) / 2f)
        if (c <= 0f) {
            return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        }
        return Outline.Generic(dialerCutPath(size, c))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun dialerCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
