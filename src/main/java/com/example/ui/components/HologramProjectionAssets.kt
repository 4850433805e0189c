/*
 * Holds precomputed hologram overlay geometry and paints for drawing. A caller runs prepare with
 * the current shape, size, layout direction, density and crop, then reads the public properties
 * while drawing. prepare stores the crop on every call. It rebuilds the scan-line path, band
 * gradient, strokes and rim only when a layout input differs from the values saved at the last
 * rebuild, so repeated frames at one size allocate nothing new.
 */
package com.example.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronCyan

/**
 * Reusable drawing assets, built once per (shape, size, layoutDirection, density)
 * and reused by every draw. The geometry, Brush and Stroke objects are only
 * re-created when the layout inputs change.
 */
internal class HologramProjectionAssets {
    /**
     * Replaced on every prepare call, even when the geometry is kept.
     */
    var crop: PictureCrop? = null
        private set

    // Scan-line geometry, reset and refilled in place whenever the layout
    // inputs change.
    val scanLines = Path()

    var scanStroke = Stroke()
        private set

    var bandHeight = 0f
        private set

    var bandBrush: Brush = SolidColor(Color.Transparent)
        private set

    var rim: Path? = null
        private set

    var rimStroke = Stroke()
        private set

    // Layout inputs of the last rebuild. See [prepare].
    private var preparedDensity = -1f
    /**
     * The -1 and null starting values never match a real size, density or shape, so the first
     * prepare always rebuilds.
     */
    private var preparedHeight = -1f
    private var preparedWidth = -1f
    private var preparedLayoutDirection: LayoutDirection? = null
    private var preparedShape: Shape? = null

    /**
     * Record the current crop and rebuild the layout-dependent geometry and paints
     * when the size, density, shape or layout direction changed since the last call.
     */
    fun prepare(
        shape: Shape,
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
        crop: PictureCrop?
    ) {
        this.crop = crop
        // Floats compare exactly, and shape is compared with equals, so a shape without value
        // equality forces a rebuild whenever a new instance is passed.
        if (
            size.width == preparedWidth &&
            size.height == preparedHeight &&
            density.density == preparedDensity &&
            shape == preparedShape &&
            layoutDirection == preparedLayoutDirection
        ) return
        preparedWidth = size.width
        preparedHeight = size.height
        preparedDensity = density.density
        preparedShape = shape
        preparedLayoutDirection = layoutDirection
        val d = density.density
        scanLines.reset()
        val spacing = with(density) { 3.dp.toPx() }
        // Lines start one spacing below the top and stop before the bottom edge: with a spacing of
        // 6px and a height of 20px they fall at y 6, 12 and 18.
        var y = spacing
        while (y < size.height) {
            scanLines.moveTo(0f, y)
            scanLines.lineTo(size.width, y)
            y += spacing
        }
        bandHeight = size.height * 0.22f
        // The gradient runs from y 0 to bandHeight, with transparent ends and its 0.26 alpha peak
        // in the middle.
        bandBrush = Brush.verticalGradient(
            listOf(
                Color.Transparent,
                TronCyan.copy(alpha = 0.05f),
                TronCyan.copy(alpha = 0.26f),
                TronCyan.copy(alpha = 0.05f),
                Color.Transparent
            ),
            startY = 0f, endY = bandHeight
        )
        rimStroke = Stroke(2.5f * d, cap = StrokeCap.Round, join = StrokeJoin.Round)
        scanStroke = Stroke(1f * d)
        rim = shape.asOutlinePath(size, layoutDirection, density)
    }
}
