/*
 * Provides the hologram aura background: a palette chosen by theme, the gradient stops derived
 * from it, and a composable that draws cached assets behind its content. HologramAura picks the
 * palette and remembers one HologramAuraAssets. From drawWithCache it calls prepare with the
 * current size, then draws the aura, horizon band, scanlines and pool oval in that order. Both
 * stop functions scale alpha by palette intensity, so an intensity of 0.55 turns the core stop's
 * alpha into 0.95 × 0.55 = 0.5225.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Evenly spaced CRT scanline rows across the canvas height. */
internal const val HOLOGRAM_AURA_SCANLINE_COUNT = 14

/** Screen-blend overlay for a [HologramAura] background. */
fun Modifier.hologramScreenBlend(): Modifier = this then HologramScreenBlendElement()

/** Aura colours for the dark or light theme. */
fun hologramAuraPalette(dark: Boolean = true): HologramAuraPalette =
    if (dark) {
        HologramAuraPalette(
            Color(0xFF0E3A5C),
            Color(0xFF22D3EE),
            Color(0xFF3B1E6E),
            Color.Transparent,
            Color(0xFF67E8F9),
            Color(0x1A67E8F9),
            1f,
        )
    } else {
        HologramAuraPalette(
            Color(0xFFDCEFFA),
            Color(0xFF7DD3E8),
            Color(0xFFE4DCF7),
            Color.Transparent,
            Color(0xFF7DD3E8),
            Color(0x0F4B6E82),
            0.55f,
        )
    }

/** Colour stops of the central radial glow, fading out to the edge colour. */
fun hologramAuraRadialStops(palette: HologramAuraPalette): List<HologramAuraStop> =
    listOf(
        HologramAuraStop(0f, palette.coreColor.copy(alpha = 0.95f * palette.intensity)),
        HologramAuraStop(0.35f, palette.midColor.copy(alpha = palette.intensity * 0.55f)),
        HologramAuraStop(0.7f, palette.rimColor.copy(alpha = palette.intensity * 0.28f)),
        HologramAuraStop(1f, palette.edgeFadeColor),
    )

/** Colour stops of the vertical horizon band. */
fun hologramAuraLinearStops(palette: HologramAuraPalette): List<HologramAuraStop> =
    listOf(
        HologramAuraStop(0f, palette.edgeFadeColor),
        HologramAuraStop(0.45f, palette.horizonColor.copy(alpha = palette.intensity * 0.3f)),
        HologramAuraStop(0.62f, palette.horizonColor.copy(alpha = palette.intensity * 0.18f)),
        HologramAuraStop(1f, palette.edgeFadeColor),
    )

/**
 * Background hologram aura filling its parent, with [content] drawn on top.
 *
 * @param cornerRadius Clip radius of the aura; no clipping when it is 0.dp.
 */
@Composable
fun HologramAura(
    modifier: Modifier = Modifier,
    dark: Boolean = true,
    cornerRadius: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The palette is rebuilt on every recomposition, and the equality check in prepare decides
    // whether the paints actually need rebuilding.
    val palette = hologramAuraPalette(dark)
    // A zero or negative radius gives null, which skips the clip modifier entirely.
    val shape = cornerRadius.takeIf { it > 0.dp }?.let { RoundedCornerShape(it) }
    // One assets instance survives recomposition, so its paints and path are reused instead of
    // reallocated.
    val assets = remember { HologramAuraAssets() }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (shape != null) Modifier.clip(shape) else Modifier)
                .drawWithCache {
                    // This runs in the cache phase with the current size, and the drawing below
                    // reads poolBounds and the paints, so it must come first.
                    assets.prepare(size, palette)
                    onDrawBehind {
                        val canvas = drawContext.canvas
                        // The horizon band is drawn over the radial glow, so its translucent stops
                        // tint the glow rather than replace it.
                        canvas.drawRect(0f, 0f, size.width, size.height, assets.auraPaint)
                        canvas.drawRect(0f, 0f, size.width, size.height, assets.horizonPaint)
                        // Scanlines go above both gradients and below the pool oval, which is
                        // drawn last.
                        canvas.drawPath(assets.scanPath, assets.scanPaint)
                        canvas.drawOval(
                            left = assets.poolBounds.left,
                            top = assets.poolBounds.top,
                            right = assets.poolBounds.right,
                            bottom = assets.poolBounds.bottom,
                            paint = assets.poolPaint,
                        )
                    }
                },
        )
        // Content is composed after the background Box, so it draws over the aura.
        content()
    }
}
