/*
 * Supplies a cut-corner shape. The CornerBasedShape base resolves the four equal corner sizes to
 * pixels. createOutline then clamps them and passes the largest to tronCutPath to build an
 * eight-sided outline, or returns a plain rectangle when every corner is zero.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

/** Geometric angular cut: all four corners are cut diagonally. */
class TronAngularShape(val cut: Dp = 14.dp) : CornerBasedShape(
    topStart = CornerSize(cut),
    topEnd = CornerSize(cut),
    bottomEnd = CornerSize(cut),
    bottomStart = CornerSize(cut)
) {
    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection
    ): Outline {
        // Clamping to half the shorter side stops opposite cuts from crossing. For example, in a
        // 40x100 box a 30-pixel cut becomes 20, and the top and bottom edges shrink to single
        // points.
        val maxCut = min(size.width, size.height) / 2f
        val t = topStart.coerceIn(0f, maxCut)
        val te = topEnd.coerceIn(0f, maxCut)
        val be = bottomEnd.coerceIn(0f, maxCut)
        val b = bottomStart.coerceIn(0f, maxCut)

        // A zero cut gives a rectangle instead of a path whose points collapse onto the corners.
        if (t <= 0f && te <= 0f && be <= 0f && b <= 0f) {
            return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        }
        // Single octagonal path using the largest requested corner, so all four corners
        // are cut the same.
        return Outline.Generic(tronCutPath(size, maxOf(t, te, be, b)))
    }

    /**
     * Ignores the corner sizes passed in and rebuilds with the original cut, so a copy always
     * keeps the same corners.
     */
    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize
    ): CornerBasedShape = TronAngularShape(cut = cut)
}
