/*
 * Builds a Compose outline per layout size: the dp cut becomes pixels, is clamped, then selects a
 * rectangle or a generic path.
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
import kotlin.math.min

/** Köşeleri [cut] kadar kesilmiş dikdörtgen; kesim kısa kenarın yarısıyla sınırlı,
 *  sıfırsa düz dikdörtgen çizilir. */
private data class SearchCutShape(val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // For example, a 20 px cut on a 100 × 30 size clamps to 15, and a negative cut clamps to
        // 0.
        val c = with(density) { cut.toPx() }.coerceIn(0f, min(size.width, size.height) / 2f)
        if (c <= 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        return Outline.Generic(searchCutPath(size, c))
    }
}

/** The cut-corner outline of the shape: the same chamfered path the call panel draws. */
private fun searchCutPath(size: Size, cut: Float): Path = tronCallCutPath(size, cut)
