/*
 * Builds and caches the Paint and Path objects that HologramAura draws, and rebuilds them only
 * when the canvas size or palette differs from the last prepare call. prepare must run before any
 * paint, scanPath or poolBounds is read for drawing. Until then the paints are unconfigured and
 * poolBounds is Rect.Zero. The objects are mutated in place, so one instance belongs to one
 * drawing surface.
 */
package com.example.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path

/** Cached gradient paints for [HologramAura]; refreshed when size or palette changes. */
internal class HologramAuraAssets {

    /**
     * Starting at -1 means the first prepare never matches the cached values, since a layout size
     * is never negative.
     */
    private var preparedWidth = -1f
    private var preparedHeight = -1f
    private var preparedPalette: HologramAuraPalette? = null

    val auraPaint = Paint()
    val horizonPaint = Paint()
    val poolPaint = Paint()
    val scanPaint = Paint()
    val scanPath = Path()

    fun prepare(size: Size, palette: HologramAuraPalette) {
        if (
            size.width == preparedWidth &&
            size.height == preparedHeight &&
            palette == preparedPalette
        ) {
            return
        }
        preparedWidth = size.width
        preparedHeight = size.height
        preparedPalette = palette

        val radialStops = hologramAuraRadialStops(palette)
        val linearStops = hologramAuraLinearStops(palette)

        // Centres the glow horizontally at 42% of the height, reaching 72% of the longer side; for
        // a 400x800 canvas that is centre (200, 336) and radius 576.
        Brush.radialGradient(
            colorStops = *radialStops.map { it.position to it.color }.toTypedArray(),
            center = Offset(size.width / 2f, size.height * 0.42f),
            radius = maxOf(size.width, size.height) * 0.72f,
        ).applyTo(size, auraPaint, 1f)

        Brush.verticalGradient(
            colorStops = *linearStops.map { it.position to it.color }.toTypedArray(),
            startY = size.height * 0.30f,
            endY = size.height,
        ).applyTo(size, horizonPaint, 1f)

        val poolWidth = size.width * 0.92f
        val poolHeight = size.height * 0.20f
        val poolCenter = Offset(size.width * 0.04f + poolWidth / 2f, size.height * 0.80f + poolHeight / 2f)
        tronGroundPoolLight(
            palette.midColor,
            palette.edgeFadeColor,
            palette.intensity,
            poolCenter,
            poolWidth / 2f,
        ).applyTo(
            Size(poolWidth, poolHeight),
            poolPaint,
            alpha = 1f,
        )
        // Spans 4% to 96% of the width and 80% to 100% of the height, so the oval sits centred
        // along the bottom edge.
        poolBounds = Rect(
            Offset(size.width * 0.04f, size.height * 0.80f),
            Size(poolWidth, poolHeight),
        )

        scanPath.reset()
        // Each line sits mid-row: at height 280 the spacing is 20, giving y = 10, 30, … 270, which
        // is exactly the 14 rows.
        val spacing = size.height / HOLOGRAM_AURA_SCANLINE_COUNT
        var y = spacing / 2f
        while (y < size.height) {
            scanPath.moveTo(0f, y)
            scanPath.lineTo(size.width, y)
            y += spacing
        }
        scanPaint.color = palette.scanColor
        scanPaint.style = PaintingStyle.Stroke
        scanPaint.strokeWidth = 1f
    }

    var poolBounds: Rect = Rect.Zero
        private set
}
