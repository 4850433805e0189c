/*
 * Gives caller-profile surfaces an outline cut by a given amount, clamping the cut so it never
 * exceeds half the shorter side.
 */
package com.example.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * A shape whose outline is cut by [cut], clamped to half the shorter side; falls back
 * to a plain rectangle when the cut is zero.
 */
internal data class CallerProfileCutShape(val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // For a 100×40 px size, a 30 px cut is clamped to 20, and a negative cut becomes 0.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, min(size.width, size.height) / 2f)
        if (cutPx <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        // Any positive cut is handed to callerProfileCutPath and wrapped as a generic outline.
        return Outline.Generic(callerProfileCutPath(size, cutPx))
    }
}

/** The cut outline itself: the same corner-cut path the call panel draws. */
internal fun callerProfileCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
