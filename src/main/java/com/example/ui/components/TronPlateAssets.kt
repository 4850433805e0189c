/*
 * Caches the Compose drawing pieces for a chamfered plate. prepare clamps the chamfer, compares
 * all inputs with the last prepared ones and returns early on a match. Otherwise it records the
 * inputs, rewrites the shared outline Path in place and rebuilds the strokes, rail width, light
 * brushes, band height and left wash. Draw code reads only the public fields, which hold real
 * values after the first prepare.
 */
package com.example.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Memoised plate path, strokes and brushes, prepared outside the draw loop.
 */
internal class TronPlateAssets {
    // Everything below is rebuilt in [prepare] only when size, corner, density or radiance
    // change, so a steady frame allocates nothing.
    val outline = Path()
    var corner = 0f
        private set
    var halo = Stroke(0f)
        private set
    var edgeStroke = Stroke(0f)
        private set
    var railWidth = 0f
        private set
    var lights = emptyArray<Brush>()
        private set
    var bandHeight = 0f
        private set
    var leftWash: Brush = SolidColor(Color.Transparent)
        private set
    /**
     * The -1 sentinels never match a real size or density, so the first prepare always rebuilds.
     */
    private var preparedWidth = -1f
    private var preparedHeight = -1f
    private var preparedCorner = -1f
    private var preparedDensity = -1f
    /**
     * Compared with list equality, which relies on the elements' equals.
     */
    private var preparedRadiance = emptyList<TronEnergyPair>()

    /**
     * Rebuilds every cached primitive when size, corner, density or radiance change.
     */
    fun prepare(
        size: Size,
        chamfer: Dp,
        radiance: List<TronEnergyPair>,
        density: Density,
    ) {
        // The chamfer never exceeds half the shorter side.
        val knee = with(density) { chamfer.toPx() }.coerceIn(0f, min(size.width, size.height) / 2f)
        // The clamped knee is compared, not the raw chamfer. For a 40×100 px plate at density 2, a
        // 30 dp chamfer (60 px) clamps to 20 px, so any chamfer at or above 10 dp rebuilds
        // nothing.
        if (size.width == preparedWidth &&
            size.height == preparedHeight &&
            knee == preparedCorner &&
            density.density == preparedDensity &&
            radiance == preparedRadiance
        ) {
            return
        }
        preparedWidth = size.width
        preparedHeight = size.height
        preparedCorner = knee
        preparedDensity = density.density
        preparedRadiance = radiance

        corner = knee
        // Rewrites the same Path object, so anyone holding outline sees the new shape.
        tronCallCutPathInto(outline, size, knee)
        halo = Stroke(with(density) { 8.dp.toPx() })
        edgeStroke = Stroke(with(density) { 1.2.dp.toPx() }, join = StrokeJoin.Miter, miter = 4f)
        railWidth = with(density) { 3.dp.toPx() }
        lights =
            with(density) { tronRadianceBrushes(radiance, size) }
                .toTypedArray()
        // About a third of the height: a 200 px plate gives 68 px.
        bandHeight = size.height * 0.34f
        // Fades from energy at 0.22 alpha to clear over 72% of the width, so on a 500 px plate it
        // is fully clear from x 360.
        leftWash =
            Brush.horizontalGradient(
                listOf(TronEnergy.copy(alpha = 0.22f), Color.Transparent),
                startX = 0f,
                endX = size.width * 0.72f,
            )
    }
}
