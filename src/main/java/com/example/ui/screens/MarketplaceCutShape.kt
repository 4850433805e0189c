/*
 * Supplies a Compose Shape with cut corners, built from a Dp cut size whenever an outline is
 * requested for a given size and density.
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

private data class MarketplaceCutShape(val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Cut size is clamped to half of the shorter side; no cut falls back to a plain rectangle
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        // A zero or negative cut stops here with a full-size rectangle, so marketplaceCutPath only
        // receives a positive cut.
        if (cutPx <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        return Outline.Generic(marketplaceCutPath(size, cutPx))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun marketplaceCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
