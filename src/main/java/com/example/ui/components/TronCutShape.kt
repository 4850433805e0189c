/*
 * Turns the octagon geometry into a Compose Shape, converting the Dp cut with the density that
 * createOutline is given.
 */
package com.example.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The shared [Shape] for TRON panels — the octagon as a reusable [Shape], via the same
 * [tronCutPath] the panel modifier draws. When [cut] resolves to ≤ 0 px the outline is a plain
 * rectangle.
 */
internal data class TronCutShape(val cut: Dp = 12.dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // This uses the same clamp as the panel modifier, so the shape and the drawn panel match
        // at any size.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        // With a zero cut, a plain rectangle outline replaces the generic path.
        return if (cutPx <= 0f) Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        else Outline.Generic(tronCutPath(size, cutPx))
    }
}
