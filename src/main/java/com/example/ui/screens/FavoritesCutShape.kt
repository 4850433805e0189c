/*
 * Gives a Compose Shape whose outline comes from favoritesCutPath, converting the cut from dp to
 * pixels on each layout.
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

/**
 * Shape built from [favoritesCutPath]. The cut is clamped to half the smaller
 * side; with no cut left the shape is a plain rectangle.
 */
private data class FavoritesCutShape(val cut: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // E.g. cut 12.dp at density 2 is 24px; on a 40×100 size the limit is 20, so cutPx becomes
        // 20.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, size.minDimension / 2f)
        // A zero or negative cut is coerced to 0 and takes this branch.
        if (cutPx <= 0f) {
            return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        }
        val path = favoritesCutPath(size = size, cutPx = cutPx)
        return Outline.Generic(path)
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun favoritesCutPath(size: Size, cutPx: Float): Path = tronCallCutPath(size, cutPx)
