/*
 * A Compose shape whose outline is a path built from a cut size in pixels, falling back to a plain
 * rectangle when the cut works out to zero.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.graphics.Path
import com.example.ui.components.tronCallCutPath

private data class PersonalCutShape(
    val cut: Dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Clamps the cut to half the shorter side, so a 100x60 size caps it at 30px and a negative
        // cut becomes 0.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        if (cutPx <= 0f) {
            return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        }

        return Outline.Generic(
            path = personalCutPath(size, cutPx),
        )
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun personalCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
