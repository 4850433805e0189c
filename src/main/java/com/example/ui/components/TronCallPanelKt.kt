/*
 * Paints an animated glowing plate behind composable content, and sizes a hologram caller figure
 * to the space it has and the screen height. tronRadiantPlate keeps one TronPlateAssets across
 * recompositions and fills it in the draw cache. It reads the breath and scan states only while
 * drawing, so the animations redraw without recomposing. drawTronPlate then paints in layers:
 * fill, brushes, halo and edge, then the rail and band clipped to the outline.
 * TronSecureLinkCallerFigure trims its text, drops the bitmap under the Tron theme, and hands a
 * clamped height to HologramBigCallerFigure.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronHotWhite
import com.example.ui.theme.tronSurface

// This file holds part of the Tron call panel: the radiant plate modifier, its drawing
// routine, and the secure-link caller figure that sizes its hologram to the screen.
private val SECURE_LINK_BAND_ALLOWANCE = 120.dp

private val MINIMUM_SECURE_LINK_ROOM = 220.dp

private val MAXIMUM_SECURE_LINK_ROOM = 420.dp

// ═════════════════════════════════════════════════════════════════════════════
//  THE RADIANT PLATE
//
//  Paints the Tron plate behind the content: the filled outline, an optional
//  accent wash, the light brushes, a breathing halo and edge, and — clipped to
//  the outline — the left rail and the moving scan band.
// ═════════════════════════════════════════════════════════════════════════════
@Composable
fun Modifier.tronRadiantPlate(
    breath: State<Float>,
    scan: State<Float>,
    inset: Dp = 16.dp,
    fill: Color = tronSurface,
    accent: Color = tronGold,
    edge: Color = tronGoldBright,
    rail: Color = tronEnergy,
    showRail: Boolean = true,
    showBand: Boolean = true,
    goldWash: Boolean = true,
    energies: List<TronEnergyPair> = emptyList(),
): Modifier {
    // The plate geometry is kept across recompositions and rebuilt inside the draw cache.
    val assets = remember { TronPlateAssets() }
    return drawWithCache {
        // The cache block runs again when the size changes, so the geometry is rebuilt on a resize
        // and not on each frame. The onDrawBehind lambda below runs on every frame.
        assets.prepare(size, inset, energies, density = this)
        onDrawBehind {
            // breath.value and scan.value are read here, in the draw phase, so a change in either
            // state only redraws the plate.
            drawTronPlate(
                assets = assets,
                breath = breath.value,
                scan = scan.value,
                fill = fill,
                accent = accent,
                edge = edge,
                rail = rail,
                showRail = showRail,
                showBand = showBand,
                goldWash = goldWash,
            )
        }
    }
}

private fun DrawScope.drawTronPlate(
    assets: TronPlateAssets,
    breath: Float,
    scan: Float,
    fill: Color,
    accent: Color,
    edge: Color,
    rail: Color,
    showRail: Boolean,
    showBand: Boolean,
    goldWash: Boolean,
) {
    val path = assets.outline

    // ── 1. FILL ── the plate surface, then the optional accent wash ──
    drawPath(path, fill)
    if (goldWash) {
        // For breath between 0 and 1, the wash alpha goes from 0.07 to 0.14.
        drawPath(path, accent.copy(alpha = 0.07f + breath * 0.07f))
    }

    // The light brushes, their alpha keyed by the breath.
    for (grad in assets.lights) {
        // For breath between 0 and 1, each brush's alpha goes from 0.55 to 1.0.
        drawPath(path, grad, alpha = 0.55f + breath * 0.45f)
    }
    // ── 2. THE EDGE ── a breathing halo, then the edge stroke ──
    drawPath(path, accent, alpha = 0.10f + breath * 0.18f, style = assets.halo)
    // The halo is painted before the edge, so the thinner edge stroke lies on top of it. For
    // breath between 0 and 1, the halo alpha goes from 0.10 to 0.28 and the edge alpha from 0.55
    // to 1.0.
    drawPath(path, edge.copy(alpha = 0.55f + breath * 0.45f), style = assets.edgeStroke)

    // ── 3. Everything below is clipped to the outline ──
    clipPath(path, ClipOp.Intersect) {
        if (showRail) {
            // The line is centred at x = railWidth and is railWidth wide, so it covers 0.5 to 1.5
            // railWidths from the left. It runs from corner down to height minus corner, and the
            // clip trims anything outside the outline.
            drawLine(
                color = rail.copy(alpha = 0.55f + breath * 0.45f),
                start = Offset(assets.railWidth, assets.corner),
                end = Offset(assets.railWidth, size.height - assets.corner),
                strokeWidth = assets.railWidth,
                cap = StrokeCap.Round,
            )
            // the left wash beside the rail
            drawRect(brush = assets.leftWash)
        }
        // ── 4. THE SCAN BAND ── moves down the plate as scan goes from 0 to 1,
        //        a faint body with a bright line along its lower edge.
        if (showBand) {
            val band = assets.bandHeight
            // The name says center, but the value is the band's top. At scan 0 it is -band, so the
            // band sits fully above the plate; at scan 1 it is height, fully below. Example: with
            // height 300 and band 40, scan 0.5 gives 340 × 0.5 − 40 = 130.
            val center = (size.height + band) * scan - band
            // lit body
            drawRect(
                color = accent.copy(alpha = 0.10f),
                topLeft = Offset(0f, center),
                size = Size(size.width, band),
            )
            // bright line along the band's lower edge
            drawLine(
                color = tronHotWhite.copy(alpha = 0.22f),
                start = Offset(0f, center + band),
                end = Offset(size.width, center + band),
                strokeWidth = 1.4f,
                cap = StrokeCap.Butt,
            )
        }
    }
}

@Composable
fun TronSecureLinkCallerFigure(
    bitmap: ImageBitmap?,
    displayName: String,
    phoneNumber: String,
    modifier: Modifier = Modifier,
    dimension: Dp? = null,
) {
    val figureName = displayName.trim()
    val figureNumber = phoneNumber.trim()
    // Under the Tron theme the portrait is always dropped, and the figure gets null.
    val portraitImage = if (WhoCallerThemeStyle.isTron) null else bitmap
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    BoxWithConstraints(modifier.fillMaxWidth(), Alignment.Center) {
        // A given dimension skips all clamping, because the chained calls bind tighter than the
        // elvis operator. Example: maxWidth 360dp + 120 = 480, capped at 800dp × 0.46 = 368, which
        // stays inside 220..420, so the result is 368dp.
        val callerRoom = dimension ?: (maxWidth + SECURE_LINK_BAND_ALLOWANCE)
            .coerceAtMost(screenHeight * 0.46f)
            .coerceIn(MINIMUM_SECURE_LINK_ROOM, MAXIMUM_SECURE_LINK_ROOM)
        // The figure always gets the fixed tag and compact = false.
        HologramBigCallerFigure(
            bitmap = portraitImage,
            name = figureName,
            phoneNumber = figureNumber,
            modifier = Modifier
                .fillMaxWidth()
                .height(callerRoom),
            isSecureLinkFigure = true,
            tag = "caller_hologram",
            compact = false,
        )
    }
}
