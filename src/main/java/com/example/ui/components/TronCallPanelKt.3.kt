/*
 * Strokes an outline path, then paints a filled dot at the canvas centre in the same colour.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the expand row's outline path with the given stroke and a small dot at the centre.
private fun DrawScope.drawExpandRowBorder(
    path: Path,
    color: Color,
    stroke: Stroke,
) {
    // The path is drawn first, so the dot paints over it wherever they overlap.
    drawPath(path = path, color = color, style = stroke)
    // The circle uses the DrawScope's centre and the default fill style; at density 2, 1.6 dp
    // becomes a radius of 3.2 px.
    drawCircle(color = color, radius = 1.6f.dp.toPx())
}
