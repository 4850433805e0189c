package com.example.ui.components

import android.graphics.Paint
import android.graphics.LinearGradient
import android.graphics.Shader
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import com.example.ui.theme.*

private const val DECK_SPOKE_GROUPS = 5

private const val DECK_SPOKES_PER_GROUP = 4

private const val DECK_RAY_COUNT = 16

private const val DECK_GRID_ROWS = 14

/** Streak palette, indexed by each streak's colour index. */
internal val DECK_STREAK_COLOURS = arrayOf(
    TronRed,
    TronOrangeBright,
    TronGoldBright,
    TronMagenta,
    TronCyanBright,
    TronGreenBright,
)

private const val DECK_HORIZON_FRACTION = 0.755f

private const val DEG_TO_RAD = 0.017453292f

// ------------------------------------------------------------------------------------------
// Static starfield (deterministic).
// ------------------------------------------------------------------------------------------

private const val DECK_STAR_COUNT = 46

private val DECK_STARS: Array<DeckStar> = buildDeckStars()

/** Spoke stroke colours, one per spoke group. */
internal val DECK_SPOKE_COLOURS = arrayOf(
    TronCyanBright,
    TronGoldBright,
    TronOrangeBright,
    TronRed,
    TronMagenta,
)

private const val DECK_MAX_BAND_LINES = 80

// ------------------------------------------------------------------------------------------
// The backdrop.
// ------------------------------------------------------------------------------------------

/**
 * The screen-filling Tron backdrop: colour washes, a starfield, the floor grid, spokes and bloom
 * rays, coloured light streaks, a bloom at the vanishing point, a radar ring and a travelling
 * scan band, all animated on the shared Tron clock.
 *
 * @param strength master intensity (0–1); scales every layer's alpha.
 * @param animated when false, freezes all motion phases (one still frame).
 */
@Composable
fun TronHudBackground(
    modifier: Modifier = Modifier,
    strength: Float = 1f,
    animated: Boolean = true,
) {
    // When TronDeckMotion reports a hold, the deck gets the still phase set even if animated is
    // true, because both flags are combined into one live flag before deckPhases runs.
    val heldPause = TronDeckMotion.isHeld
    val phases = deckPhases(animated && !heldPause)

    // The assets are remembered across recompositions, so paints, shaders and line buffers
    // survive. They are rebuilt through prepare only when the canvas size changes, not on every
    // frame.
    val assets = remember { TronDeckAssets() }
    // This is the raw density factor (pixels per dp), handed to prepare so dp-based sizes can be
    // turned into pixels.
    val density = LocalDensity.current.density

    // Clamp strength to [0, 1] so every layer's alpha stays in range.
    val s = strength.coerceIn(0f, 1f)

    // Backdrop brush beneath the deck canvas.
    Box(modifier = modifier.background(BrushTronBackdrop)) {
        // The empty graphicsLayer gives the canvas a layer of its own, so per-frame redraws stay
        // inside it. onSizeChanged passes the pixel size to assets.prepare before any
        // layout-dependent drawing uses it.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { }
                .onSizeChanged { size ->
                    assets.prepare(size.width.toFloat(), size.height.toFloat(), density)
                },
        ) {
            // Drawing is skipped while the assets hold no positive width, because every layer is
            // placed from width and height.
            if (assets.width <= 0f) return@Canvas
            // The phase values are read inside the draw lambda, so each animation tick only
            // invalidates drawing and never triggers recomposition.
            drawRadiantDeck(
                a = assets,
                grid = phases.grid.value,
                streak = phases.streak.value,
                ray = phases.ray.value,
                raySpin = phases.raySpin.value,
                breath = phases.breath.value,
                washPulse = phases.washPulse.value,
                ring = phases.ring.value,
                scan = phases.scan.value,
                parallax = phases.parallax.value,
                strength = s,
            )
        }
    }
}

/**
 * The backdrop's motion phases. When not live, or when motion is disabled, returns one still set;
 * otherwise every phase loops on the shared clock (rotations run 0..360, the rest 0..1).
 */
@Composable
private fun deckPhases(live: Boolean): DeckPhases {
    // A non-live call and disabled motion both return the same remembered still set, so no
    // infinite animation is started in either case.
    val motionEnabled = rememberTronMotionEnabled()
    if (!live || !motionEnabled) {
        return remember { DeckPhases.still() }
    }
    // All phases run on one shared clock, which keeps the deck in step with other components
    // driven by the same transition.
    val clock = rememberTronClock()
    // Keyed on the clock so a new clock rebuilds every phase animation.
    return key(clock) {
        // Durations are in milliseconds. raySpin and ring pass 360 as their target, so they act as
        // angles in degrees. breath and washPulse reverse, giving 0→1→0 triangle waves. The rest
        // restart as sawtooth ramps.
        DeckPhases(
            grid = deckPhase(clock, 9200, label = "tron_deck_grid"),
            streak = deckPhase(clock, 5400, label = "tron_deck_streak"),
            ray = deckPhase(clock, 6400, label = "tron_deck_ray"),
            raySpin = deckPhase(clock, 19000, 360f, label = "tron_deck_ray_spin"),
            breath = deckPhase(clock, 2600, mode = RepeatMode.Reverse, label = "tron_deck_breath"),
            washPulse = deckPhase(clock, 7300, mode = RepeatMode.Reverse, label = "tron_deck_wash"),
            ring = deckPhase(clock, 11000, 360f, label = "tron_deck_radar"),
            scan = deckPhase(clock, 4600, label = "tron_deck_scan"),
            parallax = deckPhase(clock, 17000, label = "tron_deck_parallax"),
        )
    }
}

/** One linear looping phase from 0 to [target] on the given clock. */
@Composable
private fun deckPhase(
    transition: InfiniteTransition,
    durationMs: Int,
    target: Float = 1f,
    mode: RepeatMode = RepeatMode.Restart,
    label: String,
): State<Float> = transition.animateFloat(
    initialValue = 0f,
    targetValue = target,
    animationSpec = infiniteRepeatable(tween(durationMs, easing = LinearEasing), mode),
    label = label,
)

// ------------------------------------------------------------------------------------------
// Floating data foreground.
// ------------------------------------------------------------------------------------------

/**
 * A lighter foreground companion to [TronHudBackground]: corner brackets, a thin frame and a
 * travelling scan band, drawn over whatever content sits beneath it.
 */
@Composable
fun TronHudOverlay(
    modifier: Modifier = Modifier,
    strength: Float = 1f,
) {
    // The overlay scan uses the same 4600 ms period as the deck's scan phase, and its value is
    // read only inside the draw lambda.
    val scan = rememberTronFloat(4600, label = "tron_overlay_scan")

    // The remembered overlay assets hold the paints, matrix and scan line buffer that
    // drawTronOverlay mutates on every frame.
    val assets = remember { TronOverlayAssets() }
    val density = LocalDensity.current.density
    // Strength is clamped here, so callers passing values outside 0–1 still get valid alphas.
    val s = strength.coerceIn(0f, 1f)

    // Unlike the backdrop, this canvas has no fillMaxSize, so its extent comes entirely from the
    // caller's modifier.
    Canvas(
        modifier = modifier
            .graphicsLayer { }
            .onSizeChanged { size ->
                assets.prepare(size.width.toFloat(), size.height.toFloat(), density)
            },
    ) {
        // Nothing is drawn until the assets have a positive width.
        if (assets.width <= 0f) return@Canvas
        drawTronOverlay(
            a = assets,
            scan = scan.value,
            strength = s,
        )
    }
}

// ------------------------------------------------------------------------------------------
// Primitives.
// ------------------------------------------------------------------------------------------

/**
 * A rotating radar / bullseye ring — three concentric rings with a bright rotating sweep arc.
 *
 * @param color ring colour ([TronCyan] by default).
 * @param showSweep whether to draw the bright rotating sweep arc (false ⇒ static rings).
 * @param sweepDegrees arc swept by the bright segment, clamped to 20–360.
 */
@Composable
fun TronDeckRadarRing(
    modifier: Modifier = Modifier,
    color: Color = TronCyan,
    showSweep: Boolean = true,
    sweepDegrees: Float = 360f,
) {
    // The spin runs 0→360 degrees every 4200 ms and is used directly as the arc's start angle.
    val spin = rememberTronFloat(4200, targetValue = 360f, label = "tron_radar_ring_spin")
    // A single paint is reused for every ring, the arc and the dot, so each property is set again
    // right before each draw.
    val linePaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    Canvas(modifier = modifier.graphicsLayer { }) {
        // The radius is 44% of the shorter side, leaving a margin inside the canvas; for example,
        // on a 100×80 canvas it is 35.2 px, with a floor of 1 px.
        val radius = (size.minDimension * 0.44f).coerceAtLeast(1f)
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The style is reset to STROKE on every frame, because the previous frame's centre dot
        // left the shared paint set to FILL.
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1.6f
        linePaint.color = argbOf(color, 0.30f)
        drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius, linePaint)
        linePaint.strokeWidth = 1.0f
        linePaint.color = argbOf(color, 0.18f)
        // The two inner rings at 66% and 33% of the radius share the thinner 1.0 px stroke and the
        // 0.18 alpha set just above.
        drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius * 0.66f, linePaint)
        drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius * 0.33f, linePaint)
        if (showSweep) {
            // Below 20° the arc would be barely visible, and above 360° it would overlap itself,
            // hence the clamp. The default of 360 draws a full bright circle.
            val sweep = sweepDegrees.coerceIn(20f, 360f)
            linePaint.strokeWidth = 1.6f
            linePaint.color = argbOf(color, 0.8f)
            // Android arcs start at the 3 o'clock position and sweep clockwise. useCenter is
            // false, so only the outline arc is drawn, with no wedge.
            drawContext.canvas.nativeCanvas.drawArc(
                cx - radius, cy - radius, cx + radius, cy + radius,
                spin.value, sweep, false, linePaint,
            )
            // Bright dot at the centre.
            linePaint.style = Paint.Style.FILL
            linePaint.color = argbOf(color, 0.85f)
            drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius * 0.07f, linePaint)
        }
    }
}

/**
 * A small animated pulse indicator — a soft glowing dot that breathes in and out.
 *
 * @param pulsing when false, renders a quiet static dot.
 */
@Composable
fun TronPulseIndicator(
    modifier: Modifier = Modifier,
    color: Color = TronCyan,
    pulsing: Boolean = true,
) {
    // The breath runs from 0.35 to 1 and back over 1400 ms each way, so the dot never fades out
    // completely.
    val breath = rememberTronFloat(1400, initialValue = 0.35f, targetValue = 1f, repeatMode = RepeatMode.Reverse, label = "tron_pulse_scale")
    val dotPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    Canvas(modifier = modifier.graphicsLayer { }) {
        // The dot radius is 30% of the shorter side, with a floor of 1 px so tiny canvases still
        // draw something.
        val radius = (size.minDimension * 0.30f).coerceAtLeast(1f)
        val cx = size.width / 2f
        val cy = size.height / 2f
        dotPaint.style = Paint.Style.FILL
        if (pulsing) {
            // Outer bloom that breathes with the pulse.
            dotPaint.color = argbOf(color, breath.value * 0.30f)
            // The halo is 2.1 times the dot radius, and its alpha follows breath from 0.105 up to
            // 0.30.
            drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius * 2.1f, dotPaint)
            // The core alpha maps breath 0.35..1 onto 0.6425..1.0, so the centre stays bright
            // while the halo pulses more strongly.
            dotPaint.color = argbOf(color, breath.value * 0.55f + 0.45f)
            drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius, dotPaint)
        } else {
            // A fixed 0.40 alpha dot is drawn without a halo when pulsing is off.
            dotPaint.color = argbOf(color, 0.40f)
            drawContext.canvas.nativeCanvas.drawCircle(cx, cy, radius, dotPaint)
        }
    }
}

// ==========================================================================================
// Internals.
// ==========================================================================================

private const val DECK_MAX_SCAN_LINES = 220

private const val DECK_SCAN_STEP_DP = 7f

private const val DECK_BAND_STEP_DP = 4f
private const val DECK_BAND_GROW_DP = 0.8f

/** The light streaks crossing the deck, each with its own colour, direction, size and timing. */
private val DECK_STREAKS = arrayOf(
    DeckStreak(0, true, 0.34f, 0.55f, -0.01f, 2.2f, 0.0f, 0.85f),
    DeckStreak(0, false, 0.22f, 0.4f, 0.006f, 1.7f, 0.35f, 0.7f),
    DeckStreak(1, true, 0.46f, 0.75f, 0.002f, 2.6f, 0.2f, 0.95f),
    DeckStreak(1, false, 0.18f, 0.32f, -0.006f, 1.5f, 0.62f, 0.65f),
    DeckStreak(2, true, 0.62f, 1.0f, -0.003f, 3.0f, 0.45f, 1.0f),
    DeckStreak(2, false, 0.3f, 0.48f, 0.008f, 2.0f, 0.12f, 0.8f),
    DeckStreak(3, true, 0.26f, 0.62f, 0.012f, 1.9f, 0.72f, 0.85f),
    DeckStreak(3, false, 0.4f, 0.9f, -0.012f, 2.8f, 0.28f, 0.9f),
    DeckStreak(4, true, 0.52f, 0.68f, 0.01f, 2.3f, 0.55f, 0.9f),
    DeckStreak(4, false, 0.24f, 0.36f, -0.004f, 1.6f, 0.05f, 0.75f),
    DeckStreak(2, true, 0.16f, 0.24f, -0.016f, 1.3f, 0.85f, 0.6f),
    DeckStreak(0, false, 0.36f, 0.58f, 0.014f, 2.1f, 0.4f, 0.75f),
    DeckStreak(4, true, 0.2f, 0.44f, -0.014f, 1.4f, 0.9f, 0.7f),
    DeckStreak(3, false, 0.14f, 0.28f, 0.018f, 1.2f, 0.5f, 0.6f),
    DeckStreak(5, true, 0.44f, 0.86f, 0.016f, 2.1f, 0.28f, 0.85f),
    DeckStreak(5, false, 0.2f, 0.44f, -0.01f, 1.5f, 0.74f, 0.7f),
)

/** A fully transparent star-coloured gradient, used as a placeholder shader. */
internal fun emptyGradient(): LinearGradient = LinearGradient(
    0f, 0f, 1f, 0f,
    intArrayOf(argbOf(TronStar, 0f), argbOf(TronStar, 0f)),
    floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
)

/** ARGB int of [base] with its alpha scaled by [alphaScale] (clamped to 0–1). */
internal fun argbOf(base: Color, alphaScale: Float): Int {
    // For example, a base alpha of 1 scaled by 0.5 gives 127.5, truncated to 127 (0x7F), shifted
    // into the top byte. Any scale above 1 or below 0 is clamped first.
    val alpha = ((((base.alpha * alphaScale).coerceIn(0f, 1f)) * 255f).toInt() and 0xFF) shl 24
    // Only the colour's RGB bits are kept, and the base alpha byte is replaced by the scaled
    // alpha.
    return (base.toArgb() and 0xFFFFFF) or alpha
}

/** The same ARGB int, read off the colour itself: `TronCyan.argbOf(0.5f)`. */
@JvmName("argbOfColor")
internal fun Color.argbOf(alphaScale: Float): Int = argbOf(this, alphaScale)

/** Fixed-seed linear congruential generator, so the starfield is the same on every run. */
private fun buildDeckStars(): Array<DeckStar> {
    // A fixed seed means the sequence, and so the starfield, is identical on every run.
    var seed = 20261103
    fun next(): Float {
        // Int arithmetic wraps modulo 2^32 on overflow, which this generator relies on.
        seed = seed * 1103515245 + 12345
        // ushr 8 keeps the top 24 bits as a non-negative value, and dividing by 2^24 maps it into
        // [0, 1).
        return ((seed ushr 8) / 16_777_216f)
    }
    // The four arguments fall in [0, 1), [0, 0.6), [0.7, 2.2) and [0, 1). The star is built once,
    // at file initialisation.
    return Array(DECK_STAR_COUNT) {
        DeckStar(
            next(),
            next() * 0.6f,
            next() * 1.5f + 0.7f,
            next(),
        )
    }
}

private fun DrawScope.drawRadiantDeck(
    a: TronDeckAssets,
    grid: Float,
    streak: Float,
    ray: Float,
    raySpin: Float,
    breath: Float,
    washPulse: Float,
    ring: Float,
    scan: Float,
    parallax: Float,
    strength: Float,
) {
    // Width and height come from the prepared assets rather than the DrawScope size, so the
    // geometry matches whatever prepare last laid out.
    val w = a.width; val h = a.height
    // Drawing goes straight to the platform canvas, so the android.graphics paints and matrices
    // held in the assets can be used without conversion.
    val c = drawContext.canvas.nativeCanvas

    // --- 1. Red, magenta and violet washes, pulsed against each other. ----------------------
    a.redWashPaint.alpha = (((0.55f + 0.45f * washPulse) * 255f * strength).toInt()).coerceIn(0, 255)
    // The red wash alpha runs from 140 at washPulse 0 to 255 at washPulse 1 when strength is 1.
    c.drawRect(a.redWashRect[0], a.redWashRect[1], a.redWashRect[2], a.redWashRect[3], a.redWashPaint)
    // The magenta wash uses 1 − washPulse, so it peaks at 255 when red is weakest and drops to 153
    // when red peaks.
    a.magentaWashPaint.alpha = (((0.60f + 0.40f * (1f - washPulse)) * 255f * strength).toInt()).coerceIn(0, 255)
    c.drawRect(a.magentaWashRect[0], a.magentaWashRect[1], a.magentaWashRect[2], a.magentaWashRect[3], a.magentaWashPaint)
    a.violetWashPaint.alpha = (((0.50f + 0.50f * washPulse) * 255f * strength).toInt()).coerceIn(0, 255)
    c.drawRect(a.violetWashRect[0], a.violetWashRect[1], a.violetWashRect[2], a.violetWashRect[3], a.violetWashPaint)

    // Haze band around the horizon, drifting sideways with the parallax phase. --------------
    a.parallaxHazePaint.alpha = (((0.45f + 0.55f * breath) * 255f * strength).toInt()).coerceIn(0, 255)
    // At parallax 1 the haze shader is shifted by 0.55 of the width, then it returns to 0 when the
    // phase restarts.
    a.parallaxMatrix.setTranslate(a.width * parallax * 0.55f, 0f)
    // The safe call means a haze paint without a shader is drawn without any shift.
    a.parallaxHazePaint.shader?.setLocalMatrix(a.parallaxMatrix)
    // The haze rectangle spans from 0.80 depth above the horizon to 0.16 depth below it.
    c.drawRect(0f, a.horizon - a.depth * 0.80f, w, a.horizon + a.depth * 0.16f, a.parallaxHazePaint)

    // --- 2. Horizon glow. -------------------------------------------------------------------
    a.horizonGlowPaint.alpha = (((0.6f + 0.4f * breath) * 255f * strength).toInt()).coerceIn(0, 255)
    c.drawRect(a.horizonGlowRect[0], a.horizonGlowRect[1], a.horizonGlowRect[2], a.horizonGlowRect[3], a.horizonGlowPaint)

    // --- 3. Band breathing around the horizon line. -----------------------------------------
    val bandHalf = 0.055f * h
    // bandAlpha is kept as an unclamped int, because the horizon line in step 9 reuses it so the
    // line and band breathe together.
    val bandAlpha = ((0.55f + 0.45f * breath) * 255f * strength).toInt()
    a.horizonBandPaint.alpha = bandAlpha.coerceIn(0, 255)
    c.drawRect(0f, a.horizon - bandHalf, w, a.horizon + bandHalf, a.horizonBandPaint)

    // --- 4. Background starfield twinkle — drawn over the wash but under the grid. ----------
    for (star in DECK_STARS) {
        // Because phase and breath are never negative, the remainder stays in [0, 1). For example,
        // phase 0.8 with breath 0.5 gives 0.3, so tw = 0.51 and alpha = 0.48 at full strength.
        val tw = 0.3f + 0.7f * ((star.phase + breath) % 1f)
        a.starPaint.color = argbOf(TronStar, (tw * 0.95f * strength))
        // Positions are fractions of the canvas, and the radius is in dp converted with the
        // assets' density.
        c.drawCircle(star.xFraction * w, star.yFraction * h, star.radiusDp * a.density, a.starPaint)
    }

    // --- 5. Grid rows, scrolled by the grid phase. ------------------------------------------
    a.updateGridRows(grid)
    // updateGridRows must run first, because it fills gridRowBuffer and gridRowCount for this
    // frame. Each line takes four floats (x0, y0, x1, y1).
    c.drawLines(a.gridRowBuffer, 0, a.gridRowCount * 4, a.gridRowPaint)

    // --- 6. Spoke groups, plus the bloom rays. ----------------------------------------------
    a.updateSpokes(ray)
    // Each of the DECK_SPOKE_GROUPS groups has its own buffer, count and paint, so every group
    // draws in one call with its own colour.
    for (g in 0 until DECK_SPOKE_GROUPS) c.drawLines(a.spokeBuffers[g], 0, a.spokeCounts[g] * 4, a.spokePaints[g])
    a.updateBloomRays(raySpin)
    // The ray buffer is drawn with a fixed DECK_RAY_COUNT × 4 floats, after updateBloomRays has
    // filled it for the current spin angle.
    c.drawLines(a.rayBuffer, 0, DECK_RAY_COUNT * 4, a.rayPaint)

    // --- 7. Coloured light streaks crossing the screen: a wide glow pass, a core pass and a
    // head dot, each streak at its own speed and offset. -----------------------------------
    for (s in DECK_STREAKS) {
        // Every colourIndex must be below six, because it indexes this palette and the per-colour
        // paint, shader and head-paint arrays.
        val colour = DECK_STREAK_COLOURS[s.colourIndex]
        val length = s.lengthFraction * w
        // The travel distance covers a whole streak off each edge. A rightward streak starts with
        // its head at −length (tail at −2·length) and ends with its tail at w, so the wrap happens
        // off screen.
        val travel = 2f * length + w
        // The remainder keeps t in [0, 1). For example, speed 2 and offset 0.3 at streak 0.5 give
        // 1.3, which becomes t = 0.3.
        val t = (s.speed * streak + s.phaseOffset) % 1f
        // With t = 0.3, length 100 and w 1000, travel is 1200, so a rightward head sits at −100 +
        // 360 = 260.
        val headX = if (s.travellingRight) -length + t * travel else w + length - t * travel
        // verticalOffset is measured in units of the deck depth from the horizon, so small
        // fractions keep streaks near the horizon line.
        val y = a.horizon + a.depth * s.verticalOffset
        val tailX = if (s.travellingRight) headX - length else headX + length
        val alpha = s.brightness * strength
        val paint = a.streakPaints[s.colourIndex]
        val gradient = if (s.travellingRight) a.streakShadersRight[s.colourIndex] else a.streakShadersLeft[s.colourIndex]
        // The gradient's unit span in x is scaled to the streak length and moved to its left end,
        // so for rightward streaks it runs exactly from tail to head.
        a.matrix.setScale(length, 1f)
        a.matrix.postTranslate(minOf(tailX, headX), y)
        gradient.setLocalMatrix(a.matrix)
        // Several streaks share a colour index, and with it the paint and shader, so the shader
        // and matrix are reassigned for each streak before it is drawn.
        paint.shader = gradient
        // The glow pass is 2.6 times wider than the core. Width and alpha are both set again
        // before the core pass.
        paint.strokeWidth = a.density * s.thicknessDp * 2.6f
        // The glow is capped well below full alpha: brightness 0.85 at strength 1 gives 59, while
        // the core below gets 216.
        paint.alpha = ((70f * alpha).toInt()).coerceIn(0, 255)
        c.drawLine(tailX, y, headX, y, paint)
        paint.strokeWidth = a.density * s.thicknessDp
        paint.alpha = ((alpha * 255f).toInt()).coerceIn(0, 255)
        c.drawLine(tailX, y, headX, y, paint)
        val headPaint = a.streakHeadPaints[s.colourIndex]
        headPaint.color = argbOf(colour, alpha)
        // The head dot is drawn with a separate paint and no shader, at 0.8 times the stroke
        // thickness.
        c.drawCircle(headX, y, a.density * s.thicknessDp * 0.8f, headPaint)
    }

    // --- 8. Vanishing-point bloom: hot-white core and widening, fainter rings of glow. ------
    val pulse = 0.88f + 0.24f * breath
    // The pulse ranges from 0.88 to 1.12 with breath, scaling every bloom radius together.
    val vx = a.vanishingX; val vy = a.vanishingY
    // apply sets FILL only on this first call, and the later bloom circles keep that style. With w
    // = 1000 and pulse 1 the core is 20 px and the outermost ring 330 px.
    c.drawCircle(vx, vy, w * 0.020f * pulse, a.bloomPaint.apply { style = Paint.Style.FILL; color = argbOf(TronHotWhite, 0.92f * strength) })
    c.drawCircle(vx, vy, w * 0.042f * pulse, a.bloomPaint.apply { color = argbOf(TronGlowHotWhite, 0.62f * strength) })
    c.drawCircle(vx, vy, w * 0.078f * pulse, a.bloomPaint.apply { color = argbOf(TronGoldBright, 0.34f * strength) })
    c.drawCircle(vx, vy, w * 0.135f * pulse, a.bloomPaint.apply { color = argbOf(TronGold, 0.2f * strength) })
    c.drawCircle(vx, vy, w * 0.215f * pulse, a.bloomPaint.apply { color = argbOf(TronOrange, 0.11f * strength) })
    // The rings widen while their alpha falls (0.92 down to 0.07), so the translucent layers stack
    // into a soft falloff.
    c.drawCircle(vx, vy, w * 0.330f * pulse, a.bloomPaint.apply { color = argbOf(TronVioletHaze, 0.07f * strength) })

    // --- 9. Horizon line. --------------------------------------------------------------------
    a.horizonLinePaint.alpha = bandAlpha.coerceIn(0, 255)
    // The line reuses bandAlpha from step 3, clamped again, so it brightens and dims with the
    // band.
    c.drawLine(0f, a.horizon, w, a.horizon, a.horizonLinePaint)

    // --- 10. Radar rings and sweep arc in the upper right. ----------------------------------
    val cxRay = w * 0.8f; val cyRay = h * 0.17f; val rad = w * 0.2f
    // The radar is centred at 0.8 of the width and 0.17 of the height, with a radius of 0.2 of the
    // width. The outer ring is 1.6 times larger and fainter.
    a.radarPaint.color = argbOf(TronVioletBright, 0.16f * strength)
    c.drawCircle(cxRay, cyRay, rad, a.radarPaint)
    a.radarPaint.color = argbOf(TronVioletBright, 0.11f * strength)
    c.drawCircle(cxRay, cyRay, rad * 1.6f, a.radarPaint)
    a.radarPaint.color = argbOf(TronMagenta, 0.4f * strength)
    // The ring phase (0..360) is the start angle, and the magenta arc always spans 42°, so it
    // rotates once per phase cycle.
    c.drawArc(cxRay - rad, cyRay - rad, cxRay + rad, cyRay + rad, ring, 42f, false, a.radarPaint)

    // --- 11. Faint horizontal scan lines. ---------------------------------------------------
    a.scanPaint.color = argbOf(TronStreakSoft, 0.22f * strength)
    // The scan line buffer and its count come from the assets. This layer only sets the colour per
    // frame.
    c.drawLines(a.scanBuffer, 0, a.scanLineCount * 4, a.scanPaint)

    // --- 12. Band sweeping downward. ---------------------------------------------------------
    a.updateBand(scan)
    // At scan 0 the band sits just above the top edge, and at scan 1 its top reaches h. For
    // example, h = 2000 and bandHeight 300 at scan 0.5 give 850.
    val scanY = scan * (h + a.bandHeight) - a.bandHeight
    // updateBand runs first, so bandHeight and both line buffers match this frame before the
    // matrix maps the shaders' unit height onto the band.
    a.bandMatrix.setScale(1f, a.bandHeight)
    a.bandMatrix.postTranslate(0f, scanY)
    a.bandPaint.shader?.setLocalMatrix(a.bandMatrix)
    a.bandAltPaint.shader?.setLocalMatrix(a.bandMatrix)
    // Both band buffers share the same matrix, so their shaders mask the same vertical span while
    // using different paints.
    c.drawLines(a.bandBuffer, 0, a.bandLineCount * 4, a.bandPaint)
    c.drawLines(a.bandAltBuffer, 0, a.bandAltLineCount * 4, a.bandAltPaint)
}

/** Corner brackets, a thin frame and a travelling scan band for the foreground overlay. */
private fun DrawScope.drawTronOverlay(a: TronOverlayAssets, scan: Float, strength: Float) {
    val w = a.width; val h = a.height
    val c = drawContext.canvas.nativeCanvas

    // The bracket arm is 11% of the width, kept between 28 and 96 px. A width of 400 gives 44,
    // while 1080 gives 118.8, which is clamped to 96.
    val corner = (w * 0.11f).coerceIn(28f, 96f)
    // The inset is a fixed 6 pixels, not scaled by density.
    val m = 6f

    a.bracketPaint.color = argbOf(TronCyan, 0.62f * strength)
    a.bracketWarmPaint.color = argbOf(TronAmber, 0.50f * strength)
    a.framePaint.color = argbOf(TronCyan, 0.20f * strength)

    // Corner brackets: cool at the top, warm at the bottom.
    c.drawLine(m, m, m + corner, m, a.bracketPaint)
    c.drawLine(m, m, m, m + corner, a.bracketPaint)
    c.drawLine(w - m, m, w - m - corner, m, a.bracketPaint)
    c.drawLine(w - m, m, w - m, m + corner, a.bracketPaint)
    c.drawLine(m, h - m, m + corner, h - m, a.bracketWarmPaint)
    c.drawLine(m, h - m, m, h - m - corner, a.bracketWarmPaint)
    c.drawLine(w - m, h - m, w - m - corner, h - m, a.bracketWarmPaint)
    c.drawLine(w - m, h - m, w - m, h - m - corner, a.bracketWarmPaint)

    // Thin frame inset from the edges.
    c.drawRect(m, m, w - m, h - m, a.framePaint)

    // Scan band: horizontal lines spaced ever wider, at most 80, masked by the scan shader.
    val band = 0.16f * h
    // The band enters from just above the top and leaves past the bottom. With h = 1000 the band
    // is 160 px, and scan 0.5 puts its top at 420.
    val scanY = scan * (h + band) - band
    a.matrix.setScale(1f, band)
    a.matrix.postTranslate(0f, scanY)
    // The safe call leaves the lines unmasked if the scan paint has no shader.
    a.scanPaint.shader?.setLocalMatrix(a.matrix)
    val lines = a.scanBuffer
    var lit = 0
    var ly = scanY; var lstep = 4f * a.density
    // The loop stops at the band bottom, the screen bottom or 80 lines, so at most 320 floats are
    // written into the buffer.
    while (ly < scanY + band && ly < h && lit < 80) {
        // Lines at or above y = 0 are not stored, but ly still advances, so the spacing stays the
        // same while the band enters from the top.
        if (ly > 0f) { lines[lit * 4 + 0] = 0f; lines[lit * 4 + 1] = ly; lines[lit * 4 + 2] = w; lines[lit * 4 + 3] = ly; lit++ }
        // The spacing grows by 0.6 dp per line. At density 2 the steps are 8, 9.2, 10.4 px,
        // placing lines at offsets 0, 8, 17.2, 27.6.
        ly += lstep; lstep += 0.6f * a.density
    }
    // The count is stored so the assets know how many lines in the buffer are valid for this
    // frame.
    a.scanLineCount = lit
    c.drawLines(lines, 0, lit * 4, a.scanPaint)
}
