/*
 * Compose shape whose outline comes from chatCutPath, sized by a cut length in dp that is clamped
 * to the bounds.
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

data class ChatCutShape(val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The cut can be at most half of the shorter side; no cut falls back to a plain rectangle.
        val cutPx = with(density) { cut.toPx() }.coerceIn(0f, minOf(size.width, size.height) / 2f)
        // For example, a 40 by 100 px box with a 30 px cut gets cutPx 20.
        if (cutPx <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        // Any positive cut passes the size and clamped pixel cut to chatCutPath.
        return Outline.Generic(chatCutPath(size, cutPx))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun chatCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
