/*
 * Turns a Dp cut into a per-layout outline, choosing between a plain rectangle and the
 * adminCutPath result.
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

/** Shape with cut corners; the cut is clamped to half the shorter side. */
internal data class AdminCutShape(val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Example: 12.dp at density 2 is 24px, and a 100×30 box limits it to 15, so cutPx becomes
        // 15.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        // After clamping, negative and zero cuts both land here.
        if (cutPx <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        return Outline.Generic(adminCutPath(size, cutPx))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun adminCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
