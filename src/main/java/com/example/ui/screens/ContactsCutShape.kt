/*
 * Builds an outline whose cut depth is clamped to half the shorter side, so opposite cuts can meet
 * but never overlap.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.Path
import com.example.ui.components.tronCallCutPath

/**
 * A rectangle with its corners cut by [cut] (see [contactsCutPath]); a plain rectangle when the
 * cut resolves to zero.
 */
private data class ContactsCutShape(val cut: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Example: a 12.dp cut at density 2 is 24px; on a 40×30 size the limit is 15, so cutPx
        // becomes 15.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, min(size.width, size.height) / 2f)
        if (cutPx <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        return Outline.Generic(contactsCutPath(size, cutPx))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun contactsCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
