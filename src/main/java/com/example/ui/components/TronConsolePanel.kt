/*
 * Builds the eight-point cut-corner outline and a draw modifier that paints a panel with it. The
 * modifier does its setup inside the drawWithCache block: the clamped cut, the path, three strokes
 * and the radiance brushes. onDrawBehind then layers the fill, the radiance, two faint glow
 * strokes, the crisp edge and the optional rail, in that order. The breath state is read only
 * inside onDrawBehind, so a changing breath value redraws the panel without rebuilding the cached
 * path, strokes or brushes.
 */
package com.example.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The octagon ("cut-corner") outline for a TRON rectangle: the four corners clipped by [cutPx].
 *
 * Shared by [Modifier.tronConsolePanel]'s draw path and [TronCutShape]'s outline so both use
 * the same octagon geometry, in [Size] px space.
 */
internal fun tronCutPath(size: Size, cutPx: Float): Path =
        Path().apply {
            // The vertices go clockwise from the end of the top-left cut; for a 100 px wide panel
            // with a 12 px cut, the top edge runs from x 12 to x 88.
            moveTo(cutPx, 0f)
            lineTo(size.width - cutPx, 0f)
            lineTo(size.width, cutPx)
            lineTo(size.width, size.height - cutPx)
            lineTo(size.width - cutPx, size.height)
            lineTo(cutPx, size.height)
            lineTo(0f, size.height - cutPx)
            lineTo(0f, cutPx)
            close()
        }

/**
 * A filled, cut-corner (octagon) "console panel" surface with a soft glow along its edge.
 *
 * Uses [drawWithCache] so the [Path], radiance brushes, and [Stroke]s are only recomputed when
 * the cache is invalidated rather than every draw frame. With [rail] non-null it draws a short
 * vertical accent line inset along the panel's left edge. With [radiance] non-empty it paints
 * the radiance brushes over the fill; [breath] pulses only that radiance alpha (never the edge,
 * fill, or rail).
 */
internal fun Modifier.tronConsolePanel(
        fill: Color,
        edge: Color,
        glow: Color,
        cut: Dp = 12.dp,
        edgeWidth: Dp = 1.dp,
        rail: Color? = null,
        radiance: List<TronEnergyPair> = emptyList(),
        breath: State<Float>? = null,
): Modifier =
        drawWithCache {
            val widthPx = size.width
            val heightPx = size.height
            // The cut is clamped to half the shorter side so opposite cuts meet instead of
            // crossing; a 40×30 px panel with a 20 px cut gets 15 px, and a negative cut becomes
            // 0.
            val cutPx = cut.toPx().coerceIn(0f, minOf(widthPx, heightPx) / 2f)
            val panelSize = Size(widthPx, heightPx)
            val path = tronCutPath(panelSize, cutPx)
            val outerGlowStroke = Stroke(width = 7.dp.toPx())
            val innerGlowStroke = Stroke(width = 2.5.dp.toPx())
            val edgeStroke = Stroke(width = edgeWidth.toPx())
            // Used both as the rail's stroke width and as its inset from the left edge.
            val railWidthPx = 2.dp.toPx()
            // The brushes are built from the cache scope's current size, so they are rebuilt along
            // with the path when the panel is resized.
            val pureBrushes = tronRadianceBrushes(radiance, size)

            onDrawBehind {
                drawPath(path, fill)
                if (pureBrushes.isNotEmpty()) {
                    // Breath 0 gives alpha 0.55 and breath 1 gives 1.0; a null breath counts as 1,
                    // so the radiance stays steady at full alpha.
                    val pulseAlpha = 0.55f + 0.45f * (breath?.value ?: 1f)
                    pureBrushes.forEach { brush -> drawPath(path, brush, alpha = pulseAlpha) }
                }
                // The wide, faint stroke goes first, then the narrower, stronger one, and the
                // solid edge is drawn last so it stays sharp over both glows.
                drawPath(path, glow, alpha = 0.13f, style = outerGlowStroke)
                drawPath(path, glow, alpha = 0.30f, style = innerGlowStroke)
                drawPath(path, edge, style = edgeStroke)
                rail?.let {
                    // The rail runs from cutPx to height minus cutPx, so it stays on the straight
                    // part of the left side between the clipped corners.
                    drawLine(
                            color = it,
                            start = Offset(railWidthPx, cutPx),
                            end = Offset(railWidthPx, size.height - cutPx),
                            strokeWidth = railWidthPx,
                            cap = StrokeCap.Round,
                    )
                }
            }
        }
