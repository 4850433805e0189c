/*
 * Defines five fixed colour pairs, each with a dp size and a fraction, and groups them into lists;
 * console is an alias of core, so both names refer to the same list.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronBlue
import com.example.ui.theme.TronCyanBright
import com.example.ui.theme.TronGreenBright
import com.example.ui.theme.TronOnline
import com.example.ui.theme.TronOrangeBright
import com.example.ui.theme.TronRedDeep
import com.example.ui.theme.TronRedWash
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextSecondary
import kotlin.math.hypot

/**
 * Canonical TRON energy pairs and the sets of them used by surfaces.
 */
object TronRadiance {
    /**
     * Yellow alone takes the full fraction 1f; the other pairs step down to 0.30f for green.
     */
    val yellow = TronEnergyPair(TronEnergy, TronEnergyBright, 120.dp, 1f)
    val orange = TronEnergyPair(TronEnergyDeep, TronOrangeBright, 200.dp, 0.62f)
    val blue = TronEnergyPair(TronBlue, TronCyanBright, 280.dp, 0.58f)
    /**
     * Red is left out of ambient, so deck is the only list that carries it.
     */
    val red = TronEnergyPair(TronRedDeep, TronRedWash, 90.dp, 0.46f)
    val green = TronEnergyPair(TronOnline, TronGreenBright, 64.dp, 0.30f)

    /** Yellow and orange. */
    val core = listOf(yellow, orange)

    /** Console tiles share the core pairs. */
    val console = core

    /** All five pairs. */
    val deck = listOf(yellow, orange, blue, red, green)

    /** Every pair except red. */
    val ambient = listOf(yellow, orange, blue, green)
}


/*
 * Composites coloured light over panel colours, grades the result by luminance and WCAG contrast,
 * and paints the same light on screen as radial-gradient blooms. A light is a TronEnergyPair: its
 * hot and core colours and intensity become a brush through tronRadianceBrush, and its glowRadius
 * becomes a reach through tronRadianceReach. Each draw modifier builds its brushes inside
 * drawWithCache, so they are rebuilt only when that cache is invalidated. Each frame it reads a
 * breath value and maps it to a draw alpha between TRON_RADIANCE_BREATH_FLOOR and 1.
 * rememberTronRadianceState supplies that breath from one transition shared with the scan value.
 * tronRadianceContrast repeats the light arithmetic off screen, so a console's brightness can be
 * checked as numbers.
 */
/** Minimum contrast ratio for body text over a lit panel. */
const val TRON_RADIANCE_MIN_CONTRAST = 4.5f

/** Lit-panel luminance ceiling. */
const val TRON_RADIANCE_MAX_PANEL_LUMINANCE = 0.04f

/** Brightness of a single module's own light against the panel behind it. */
const val TRON_RADIANCE_BLOOM_ALPHA = 0.30f

/** Default alpha of the ambient wash laid over a console. */
const val TRON_RADIANCE_WASH_ALPHA = 0.10f

/** Total share of the light budget split evenly across a console's energies. */
const val TRON_RADIANCE_WORD_SHARE = 0.34f

/** How far each module's bloom dims at the bottom of its breath. */
const val TRON_RADIANCE_BREATH_FLOOR = 0.55f

/**
 * ALPHA-COMPOSITE [light] over this colour, as if it were painted at [alpha]
 * times its own opacity.
 *
 * Each channel is weighted by the alpha it arrives with, so the result keeps
 * the hue of whichever colour is more opaque.
 */
fun Color.litBy(light: Color, alpha: Float = 1f): Color {
    // The light's own alpha is scaled by the caller's alpha and clamped, so an alpha above 1
    // cannot overshoot; for example, an opaque light at 0.3 gives a = 0.3, and over an opaque
    // surface outAlpha = 0.3 + 0.7 × 1 = 1.
    val a = (light.alpha * alpha).coerceIn(0f, 1f)
    val surfaceAlpha = this.alpha
    val outAlpha = a + (1f - a) * surfaceAlpha
    // Only when both colours end up fully transparent is outAlpha zero, and returning early here
    // avoids dividing by zero below.
    if (outAlpha <= 0f) return Color.Transparent

    // Each channel is summed in premultiplied form and then divided by outAlpha to un-premultiply
    // it; pure red at a = 0.3 over opaque black gives red = (1 × 0.3 + 0) / 1 = 0.3.
    return Color(
        red = (light.red * a + red * surfaceAlpha * (1f - a)) / outAlpha,
        green = (light.green * a + green * surfaceAlpha * (1f - a)) / outAlpha,
        blue = (light.blue * a + blue * surfaceAlpha * (1f - a)) / outAlpha,
        alpha = outAlpha,
    )
}

/** The WCAG contrast ratio between two colours. */
fun tronContrastRatio(first: Color, second: Color): Float =
    (maxOf(first.luminance(), second.luminance()) + 0.05f) /
        (minOf(first.luminance(), second.luminance()) + 0.05f)

/**
 * The measurable half of a radiance claim: how much this console's light
 * actually lifts its panel, and how bright the words get as a result.
 */
data class TronRadianceContrast(
    /** The panel colour once every stacked bloom has been composited in. */
    val litSurface: Color,
    /** Its relative luminance - the headline "how much did the light do". */
    val litLuminance: Float,
    /** The contrast ratio of the caller's text over that lit panel. */
    val bodyContrast: Float,
)

/**
 * Grade a console's radiance against real numbers.
 *
 * Every light of [energies] is composited over [body], then [wash] at
 * [washAlpha], and the result reports the lit panel's luminance and the
 * contrast of [text] over it.
 *
 * [energies] always share one total budget ([TRON_RADIANCE_WORD_SHARE]),
 * split evenly between them, so adding a light cannot make a panel brighter
 * than the budget allows. A busy deck lights each module *less*, not all of
 * them.
 */
fun tronRadianceContrast(
    body: Color = TronSurfaceVariant,
    energies: List<TronEnergyPair> = TronRadiance.console,
    wash: Color = Color.Transparent,
    washAlpha: Float = TRON_RADIANCE_WASH_ALPHA,
    text: Color = TronTextSecondary,
): TronRadianceContrast {
    var lit = body
    // The budget is divided by the light count, so two lights get 0.34 / 2 = 0.17 each, and a
    // light of intensity 1 is composited at 1 × 0.30 × 0.17 = 0.051; an empty list skips the
    // division and the loop does nothing.
    val share = if (energies.isEmpty()) 0f else TRON_RADIANCE_WORD_SHARE / energies.size
    // Each light is composited over the result of the previous one, so the list order changes the
    // final colour whenever the hues differ.
    energies.forEach { energy ->
        lit = lit.litBy(energy.hot, energy.intensity * TRON_RADIANCE_BLOOM_ALPHA * share)
    }
    // The wash goes on last, over every light; with the default Color.Transparent its alpha is 0,
    // so a = 0 and the lit colour passes through unchanged.
    lit = lit.litBy(wash, washAlpha)
    // The ratio always puts the brighter luminance on top, so it runs from 1 for equal colours up
    // to 21 for black against white, and it is compared against TRON_RADIANCE_MIN_CONTRAST.
    return TronRadianceContrast(
        litSurface = lit,
        litLuminance = lit.luminance(),
        bodyContrast = tronContrastRatio(lit, text),
    )
}

/** The shared breath a console's lights draw from. */
class TronRadianceState internal constructor(
    /** Oscillates gently between 0f and 1f - the console's lifesign. */
    val breath: State<Float>,
    /** Sweeps 0f to 1f continuously - the plasma passing behind the panel. */
    val scan: State<Float>,
)

/**
 * Drive a console's radiance from the Grid's one shared clock, so every
 * light on the deck brightens and fades together.
 */
@Composable
fun rememberTronRadianceState(
    enabled: Boolean = true,
    breathDurationMillis: Int = 2200,
    scanDurationMillis: Int = 4200,
): TronRadianceState {
    /**
     * When this check returns false, a remembered, unanimated state is returned, with breath held
     * at 1 (full brightness) and scan held at 0.
     */
    if (!rememberTronMotionEnabled()) {
        return remember {
            TronRadianceState(
                breath = mutableStateOf(1f),
                scan = mutableStateOf(0f),
            )
        }
    }

    /**
     * Breath and scan are both animated on this one transition, so every caller of this function
     * reads values driven by the same clock.
     */
    val transition = rememberTronClock()
    /**
     * Reverse repeat plays 0 to 1 and then 1 to 0, so with the default 2200 ms each leg, one full
     * breath lasts 4400 ms, and the easing slows the turn at each end.
     */
    val breath = if (enabled) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = breathDurationMillis,
                    easing = FastOutSlowInEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "tronRadianceBreath",
        )
    } else {
        // A still breath is pinned at 1, so blooms that read it draw at their full peak rather
        // than at the floor.
        remember { mutableStateOf(1f) }
    }
    /**
     * Restart with linear easing makes a sawtooth: scan climbs steadily to 1 over 4200 ms and then
     * jumps back to 0.
     */
    val scan = if (enabled) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = scanDurationMillis,
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "tronRadianceScan",
        )
    } else {
        remember { mutableStateOf(0f) }
    }

    /**
     * Keying on the two State objects rebuilds the wrapper only when a different State instance
     * comes back, not on every frame of the animation.
     */
    return remember(breath, scan) {
        TronRadianceState(breath = breath, scan = scan)
    }
}

/** Where a console's lights are emitted from. */
enum class TronRadianceAnchor {
    /** Spilling from the middle of the panel, as the console does by default. */
    Center,

    /** Dropped into one corner and falling off across the glass. */
    TopLeft,
    TopRight,
    BottomRight,
    BottomLeft,
}

/**
 * Anchors map to the panel's middle or to its exact corner pixels; on a 200×100 surface, Center is
 * (100, 50) and BottomRight is (200, 100).
 */
fun tronRadianceSource(anchor: TronRadianceAnchor, size: Size): Offset = when (anchor) {
    TronRadianceAnchor.Center -> Offset(size.width / 2f, size.height / 2f)
    TronRadianceAnchor.TopLeft -> Offset(0f, 0f)
    TronRadianceAnchor.TopRight -> Offset(size.width, 0f)
    TronRadianceAnchor.BottomRight -> Offset(size.width, size.height)
    TronRadianceAnchor.BottomLeft -> Offset(0f, size.height)
}

/**
 * Paint a module as **lit from within** by [energy] - the light that makes it
 * read as something that emits light rather than something that was drawn.
 *
 * The reach is **local**: the bloom's radius is clipped to the surface it
 * lights, so it never carries past the farthest corner.
 */
fun Modifier.tronRadiantBloom(
    energy: TronEnergyPair = TronRadiance.yellow,
    anchor: TronRadianceAnchor = TronRadianceAnchor.Center,
    centre: Offset? = null,
    radius: Dp = energy.glowRadius,
    breath: Float = 1f,
    intensity: Float = 1f,
): Modifier = drawWithCache {
    // An explicit centre overrides the anchor entirely.
    val source = centre ?: tronRadianceSource(anchor, size)
    // The reach is capped at the distance to the farthest corner; from the middle of a 100×100
    // panel that is hypot(50, 50) ≈ 70.7 px, so a wanted radius of 200 px shrinks to about 70.7,
    // and the result is never below 1 px even on an empty surface.
    val radiusPx = tronRadianceReach(size, source, radius.toPx())
    // The peak alpha multiplies the energy's intensity, the bloom constant and the caller's
    // intensity; at 1 × 0.30 × 1 it is 0.30, and it is clamped to 0..1.
    val peak = (energy.intensity * TRON_RADIANCE_BLOOM_ALPHA * intensity).coerceIn(0f, 1f)
    val brush = tronRadianceBrush(energy, source, radiusPx, peak)

    // The breath here is a plain parameter captured by the cache, so a new breath value only
    // reaches the drawing when a new modifier is built.
    onDrawBehind {
        val breathMix = breath.coerceIn(0f, 1f)
        // Breath is mapped linearly onto the range from the floor to 1: breath 0 gives 0.55, 0.5
        // gives 0.775, and 1 gives 1.
        val breathFactor = TRON_RADIANCE_BREATH_FLOOR + (1f - TRON_RADIANCE_BREATH_FLOOR) * breathMix
        // The square is exactly the gradient's circle bounds, and because the last gradient stop
        // is transparent, its corners paint nothing.
        drawRect(
            brush = brush,
            topLeft = Offset(source.x - radiusPx, source.y - radiusPx),
            size = Size(radiusPx * 2f, radiusPx * 2f),
            alpha = breathFactor,
        )
    }
}

/**
 * [tronRadiantBloom] driven by a shared [breath] state, read at draw time so
 * the bloom breathes without recomposing.
 */
fun Modifier.tronRadiantBloom(
    breath: State<Float>,
    energy: TronEnergyPair = TronRadiance.yellow,
    anchor: TronRadianceAnchor = TronRadianceAnchor.Center,
    centre: Offset? = null,
    radius: Dp = energy.glowRadius,
    intensity: Float = 1f,
): Modifier = drawWithCache {
    val source = centre ?: tronRadianceSource(anchor, size)
    val radiusPx = tronRadianceReach(size, source, radius.toPx())
    val peak = (energy.intensity * TRON_RADIANCE_BLOOM_ALPHA * intensity).coerceIn(0f, 1f)
    val brush = tronRadianceBrush(energy, source, radiusPx, peak)

    onDrawBehind {
        // Reading the State inside onDrawBehind ties this draw to the state, so a breath change
        // redraws the bloom without rebuilding the brush.
        val breathMix = breath.value.coerceIn(0f, 1f)
        val breathFactor = TRON_RADIANCE_BREATH_FLOOR + (1f - TRON_RADIANCE_BREATH_FLOOR) * breathMix
        drawRect(
            brush = brush,
            topLeft = Offset(source.x - radiusPx, source.y - radiusPx),
            size = Size(radiusPx * 2f, radiusPx * 2f),
            alpha = breathFactor,
        )
    }
}

/**
 * Paint a *stack* of lights - one per entry of [energies], emitted from the
 * same dropped anchor - so a console reads as several machines coupling into
 * one surface rather than a single source behind glass.
 *
 * The glow reach stays small and local while the hues spread toward the
 * opposite corner, so the bottom of the stack reads as a **different machine
 * lighting the panel**, not a brighter copy of the first one.
 */
fun Modifier.tronRadiantBloomStack(
    breath: State<Float>,
    energies: List<TronEnergyPair> = TronRadiance.deck,
    anchor: TronRadianceAnchor = TronRadianceAnchor.Center,
    centre: Offset? = null,
    intensity: Float = 1f,
): Modifier = tronRadiantBloomStackModifier(
    breath = { breath.value },
    energies = energies,
    anchor = anchor,
    centre = centre,
    intensity = intensity,
)

/** Fixed-[breath] overload for surfaces that were not built around a clock. */
fun Modifier.tronRadiantBloomStack(
    breath: Float,
    energies: List<TronEnergyPair> = TronRadiance.deck,
    anchor: TronRadianceAnchor = TronRadianceAnchor.Center,
    centre: Offset? = null,
    intensity: Float = 1f,
): Modifier = tronRadiantBloomStackModifier(
    breath = { breath },
    energies = energies,
    anchor = anchor,
    centre = centre,
    intensity = intensity,
)

/**
 * Both public stack overloads pass breath as a lambda, so the State version is read only in the
 * draw phase and the Float version is just a constant.
 */
private fun Modifier.tronRadiantBloomStackModifier(
    breath: () -> Float,
    energies: List<TronEnergyPair>,
    anchor: TronRadianceAnchor,
    centre: Offset?,
    intensity: Float,
): Modifier = drawWithCache {
    val origin = centre ?: tronRadianceSource(anchor, size)
    // The lights are resolved once per cache build, so the per-frame draw below only scales their
    // alpha.
    val lights = tronRadianceStackLights(energies, size, origin, intensity)

    onDrawBehind {
        val breathMix = breath().coerceIn(0f, 1f)
        val breathFactor = TRON_RADIANCE_BREATH_FLOOR + (1f - TRON_RADIANCE_BREATH_FLOOR) * breathMix
        // The lights are drawn in list order, so later energies paint over earlier ones where they
        // overlap.
        lights.forEach { light ->
            drawRect(
                brush = light.brush,
                topLeft = light.topLeft,
                size = Size(light.reach * 2f, light.reach * 2f),
                alpha = breathFactor,
            )
        }
    }
}

/** One light of a stack, resolved to pixels so the draw pass allocates nothing. */
private class TronRadianceLight(
    val brush: Brush,
    val topLeft: Offset,
    val reach: Float,
)

/**
 * Resolve a stack into per-light centre + reach, spread from [origin] toward
 * the opposite corner.
 */
private fun Density.tronRadianceStackLights(
    energies: List<TronEnergyPair>,
    size: Size,
    origin: Offset,
    intensity: Float,
): List<TronRadianceLight> {
    /**
     * An empty list or a surface with no area yields no lights, so the draw loop does nothing.
     */
    if (energies.isEmpty() || size.minDimension <= 0f) return emptyList()

    val last = energies.lastIndex
    /**
     * Each direction points away from the origin's half of the panel; an origin exactly on the
     * centre line counts as the first half, so a Center origin spreads toward the bottom-right.
     */
    val towardX = if (origin.x <= size.width / 2f) 1f else -1f
    val towardY = if (origin.y <= size.height / 2f) 1f else -1f
    val spread = 0.42f

    /**
     * t runs evenly from 0 for the first light to 1 for the last, and a single light stays at t =
     * 0; with three lights from TopLeft on a 200×100 panel, the centres are (0, 0), (42, 21) and
     * (84, 42).
     */
    return energies.mapIndexed { index, energy ->
        val t = if (last == 0) 0f else index / last.toFloat()
        val center = Offset(
            x = origin.x + size.width * spread * t * towardX,
            y = origin.y + size.height * spread * t * towardY,
        )
        // Each light's reach is clipped from its own shifted centre, not from the origin.
        val reach = tronRadianceReach(size, center, energy.glowRadius.toPx())
        val peak = energy.intensity * TRON_RADIANCE_BLOOM_ALPHA * intensity
        TronRadianceLight(
            brush = tronRadianceBrush(energy, center, reach, peak),
            topLeft = Offset(center.x - reach, center.y - reach),
            reach = reach,
        )
    }
}

/**
 * One energy-core radial gradient - hot centre to dark rim.
 *
 * The hot stop carries the pigment at [peak]; the later stops are the core
 * pigment fading out before the final transparent stop, so the light dies by
 * falloff rather than by changing hue.
 */
private fun tronRadianceBrush(
    energy: TronEnergyPair,
    source: Offset,
    reach: Float,
    peak: Float,
): Brush = Brush.radialGradient(
    colors = listOf(
        energy.hot.copy(alpha = peak),
        energy.core.copy(alpha = peak * 0.55f),
        energy.core.copy(alpha = peak * 0.22f),
        energy.core.copy(alpha = peak * 0.07f),
        Color.Transparent,
    ),
    center = source,
    radius = reach,
)

/**
 * A full-surface ambient radiance layer: each energy has its own hue and its
 * own offset along one shared diagonal, while brightness stays low on the
 * dark field. The ordering of [energies] is the order along the diagonal.
 */
fun Density.tronRadianceBrushes(
    energies: List<TronEnergyPair>,
    size: Size,
): List<Brush> {
    // As with the stack, no energies or no area means no brushes.
    if (energies.isEmpty() || size.minDimension <= 0f) return emptyList()

    val last = energies.lastIndex
    // Here t chooses a point along the top-left to bottom-right diagonal; with three energies the
    // fractions are 0.12, 0.49 and 0.86 of each dimension, so on 400×200 the first source is (48,
    // 24).
    return energies.mapIndexed { index, energy ->
        val t = if (last == 0) 0f else index / last.toFloat()
        // Walk the diagonal but never quite reach the corners.
        val reach = 0.12f + t * 0.74f
        val source = Offset(size.width * reach, size.height * reach)
        // The radius is clipped to the farthest corner from that diagonal point, the same rule the
        // single blooms use.
        val radius = tronRadianceReach(size, source, energy.glowRadius.toPx())
        val peak = energy.intensity * TRON_RADIANCE_BLOOM_ALPHA
        // These brushes carry no breath factor, so any breathing or alpha is left to whoever draws
        // them.
        tronRadianceBrush(energy, source, radius, peak = peak)
    }
}

/**
 * A light's radius, clipped to the distance from the source to the surface's
 * farthest corner, and never less than one pixel.
 */
private fun tronRadianceReach(size: Size, source: Offset, wanted: Float): Float = minOf(
    wanted,
    maxOf(
        hypot(source.x, source.y),
        hypot(size.width - source.x, source.y),
        hypot(source.x, size.height - source.y),
        hypot(size.width - source.x, size.height - source.y),
    ),
).coerceAtLeast(1f)

/**
 * A full-bleed cinematic radiance stack: `tronCinematicBloom` driven by
 * [breath], with the local multi-radiant bloom stack on top.
 */
fun Modifier.tronRadiantCinematicBloom(
    breath: State<Float>,
    energies: List<TronEnergyPair> = TronRadiance.deck,
    anchor: TronRadianceAnchor = TronRadianceAnchor.Center,
    centre: Offset? = null,
    intensity: Float = 1f,
): Modifier = this
    .tronCinematicBloom(breath = breath, intensity = intensity)
    .tronRadiantBloomStack(breath, energies, anchor, centre, intensity)
