/*
 * Draws a caller's face image over a cyan glow disc, with scan lines on top, and the face and scan
 * lines drift vertically together. HologramFloatingFace works out where the face sits vertically,
 * using stored face geometry when the bitmap can be read and fixed fractions otherwise. It passes
 * that position to HologramHalo, which places the disc. The vertical drift comes from floatShift,
 * called with the animation flag, the pulse value, a phase derived from the seed and the float
 * distance in pixels.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronCyan
import com.example.util.FaceHologramRegistry
import kotlin.random.Random

/** How far (dp) the hologram face gently floats. */
private val HOLOGRAM_FLOAT = 3.5.dp

/**
 * The caller's face ([face]) floating over a cyan halo, with scan lines on top.
 * The float phase is seeded from [seed] so each figure drifts out of step.
 */
@Composable
fun HologramFloatingFace(
    face: ImageBitmap,
    animated: Boolean,
    seed: Int,
    sweep: State<Float>,
    pulse: State<Float>,
) {
    val floatPx = with(LocalDensity.current) { HOLOGRAM_FLOAT.toPx() }
    // Keyed on seed, so the phase stays the same across recompositions and a given seed always
    // yields the same value in [0, 1).
    val phase = remember(seed) { Random(seed + 17).nextFloat() }
    // Face geometry is only known for bitmaps that can be read back as Android bitmaps.
    val geometry = remember(face) {
        // If reading the bitmap throws, runCatching turns the failure into null, so the fixed
        // fractions below are used and nothing is thrown.
        runCatching { face.asAndroidBitmap() }.getOrNull()?.let { FaceHologramRegistry.faceGeometryOf(it) }
    }
    val centreY: Float
    val radiusY: Float
    if (geometry != null) {
        centreY = geometry.centreY
        radiusY = geometry.radiusY
    } else {
        // With these fallbacks the halo centre lands at 0.4 - 0.36 * 0.3 = 0.292 of the height.
        centreY = 0.4f
        radiusY = 0.36f
    }

    Box(Modifier.fillMaxSize()) {
        // Halo sits a little above the face centre.
        HologramHalo(centreY - radiusY * 0.3f)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = floatShift(animated, pulse.value, phase, floatPx) }
        ) {
            Image(
                bitmap = face,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The scan lines sit inside the shifted box, so they move with the face while the halo
            // stays fixed.
            HologramScanLines(animated, sweep, pulse)
        }
    }
}

/** Cyan glow disc centred horizontally at [centreYFraction] of the height. */
@Composable
private fun HologramHalo(centreYFraction: Float) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // Sized from the smaller side of the available space.
        val diameter = minOf(maxWidth, maxHeight) * 0.72f * 2f / 0.92f
        val half = diameter * 0.5f
        Box(
            Modifier
                .requiredSize(diameter)
                .offset(maxWidth * 0.5f - half, maxHeight * centreYFraction - half)
                .tronEnergyGlow(TronCyan, 0.55f)
        )
    }
}
