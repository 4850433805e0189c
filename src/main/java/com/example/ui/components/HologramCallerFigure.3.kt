package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.random.Random

private val HOLOGRAM_FLOAT = 3.5.dp

/**
 * Draws a head circle and a flat-based dome torso, both scaled from the smaller canvas side times
 * 0.66 and centred vertically. For a 200×300 canvas, person is 132, the head radius is 17.82 and
 * the head centre is at y 123.6. The torso's lower edge is at y 210.72.
 */
@Composable
private fun HologramPersonFigure(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val headRadius = minOf(size.width, size.height) * 0.66f * 0.135f
        val centerX = size.width / 2f
        val person = minOf(size.width, size.height) * 0.66f
        val top = (size.height - person) / 2f + person * 0.04f
        drawCircle(
            color,
            radius = headRadius,
            center = Offset(centerX, top + person * 0.26f)
        )

        val torsoWidth = person * 0.32f
        val torsoHeight = person * 0.46f
        // The arc runs from 180° through 180°, so it fills only the upper half of a 2·torsoWidth
        // by 2·torsoHeight box. With useCenter it closes as a filled dome whose flat edge lies at
        // top + person·0.92.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(centerX - torsoWidth, top + person * 0.92f - torsoHeight),
            size = Size(torsoWidth * 2, torsoHeight * 2)
        )
    }
}

@Composable
fun HologramConsoleHead(live: Boolean, seed: Int, sweep: State<Float>, pulse: State<Float>) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val dynamicHead = rememberHologramLoop()
    val fallbackHead = rememberHologramStill()
    // Holds the bitmap loaded by the effect below. It stays null until that load finishes.
    var preloadedHead by remember { mutableStateOf<ImageBitmap?>(null) }

    // The Unit key makes the load run once while this composable stays in composition; it does not
    // run again on recomposition.
    LaunchedEffect(Unit) {
        preloadedHead = ConsolePictures.head(context)
    }

    val hoverAmplitude = with(density) { HOLOGRAM_FLOAT.toPx() }
    // Keyed on seed, so the same seed always yields the same phase, and recomposition does not
    // reshuffle it.
    val phase = remember(seed) { Random(seed).nextFloat() }
    // Chooses the first non-null bitmap in this order: dynamic, fallback, preloaded.
    val head = dynamicHead ?: fallbackHead ?: preloadedHead
    // Width and height follow the same order as head, so the ratio always matches the bitmap being
    // shown.
    val sourceWidth = (dynamicHead?.width ?: fallbackHead?.width ?: preloadedHead?.width ?: 0)
    val sourceHeight = (dynamicHead?.height ?: fallbackHead?.height ?: preloadedHead?.height ?: 0)
    // Uses 0.7 when there is no bitmap or a side is zero. A 300×400 bitmap gives 0.75.
    val headRatio = if (sourceWidth > 0 && sourceHeight > 0) {
        sourceWidth.toFloat() / sourceHeight.toFloat()
    } else {
        0.7f
    }

    Box(modifier = Modifier.fillMaxSize()) {
        HologramHalo(strength = 0.30488f)
        // Until some bitmap exists, only the halo is drawn.
        if (head != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxHeight(0.74f)
                    .aspectRatio(headRatio)
                    .graphicsLayer {
                        consoleHeadLayer(
                            live = live,
                            pulse = pulse,
                            randomFloat = phase,
                            floatPx = hoverAmplitude,
                            layer = this
                        )
                    }
            ) {
                // Gets the dynamic bitmap and a still fallback separately. The preloaded bitmap is
                // used only when the still bitmap is null.
                HologramLoopImage(dynamicHead, fallbackHead ?: preloadedHead, Modifier.fillMaxSize(), active = live)
                HologramScanLines(live = live, sweep = sweep, pulse = pulse)
            }
        }
    }
}
