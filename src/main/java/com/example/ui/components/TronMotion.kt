/*
 * Supplies the shell's animation building blocks: one shared InfiniteTransition drives every
 * looping value, chamfered-path modifiers draw panels and buttons, and text helpers add glow,
 * moving color lights and width fitting. Looping values come from rememberTronFloat, the sine
 * helpers and the sweep. Each of them first asks rememberTronMotionEnabled, and when motion is off
 * it returns a fixed state instead of touching the clock. The clock is resolved in order: the
 * composition local, then the process-wide registry in TronProcessClock, then a freshly remembered
 * local transition that registers itself. Enter, exit and content-swap transitions also collapse
 * to None when motion is disabled.
 */
package com.example.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.TronBlue
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronText
import kotlin.math.min
import kotlin.math.sin

// The motion vocabulary of the TRON shell: infinite clocks are shared down the
// tree, so backgrounds, panels and labels do not each allocate their own
// timeline. Motion is restrained: slow periods, no bounces, no overshoot.

/**
 * The controlled easing of every TRON transition: the smooth acceleration-
 * deceleration curve of a measured displacement.
 */
val TronMotionEasing = FastOutSlowInEasing

/**
 * The shared clock of the infinite ambiance. Null outside a
 * [ProvideTronMotionClock] scope, where [rememberTronClock] falls back to the
 * process-wide clock.
 */
val LocalTronMotionClock = compositionLocalOf<InfiniteTransition?> { null }

/**
 * Provides ONE InfiniteTransition to the whole tree below, so infinite
 * animations ride this clock instead of each allocating their own timeline.
 */
@Composable
fun ProvideTronMotionClock(content: @Composable () -> Unit) {
    // Remembered once per call site, so the provided transition survives recomposition and every
    // descendant reading LocalTronMotionClock gets the same instance.
    val clock = rememberTronLocalClock()
    // Content composes inside the provider, so any rememberTronClock below returns at its first
    // line without reading or writing the process-wide registry.
    CompositionLocalProvider(LocalTronMotionClock provides clock, content = content)
}

/**
 * The infinite clock for the caller: the one provided by [ProvideTronMotionClock]
 * if any, else the process-wide clock. When there is no process-wide clock, or it
 * is the one this composition registered, a local clock is created, registered as
 * the process-wide clock and released from the registry when disposed.
 */
@Composable
fun rememberTronClock(): InfiniteTransition {
    // A provided clock always wins; in that case the registry is neither read nor written.
    LocalTronMotionClock.current?.let { return it }
    // The number is a key of the DisposableEffect below, so when it changes the old effect is
    // disposed and a new one is set up for the same local clock.
    val clockNumber = TronProcessClock.number.value
    // The box records which clock this composition registered, so the check below can tell its own
    // registration apart from one made by another composition.
    val box = remember { TronClockBox() }
    // A clock registered by another composition is reused as is.
    val cached = TronProcessClock.clock
    // Example: composition A registers clock X, then composition B finds X with an empty box and
    // returns X. On A's later recompositions the cached clock is the one in A's box, so A falls
    // through and keeps using its own.
    if (cached != null && cached !== box.clock) return cached
    // Reached when nothing is registered or the registered clock is this composition's own; the
    // remembered transition is the same instance across recompositions.
    val local = rememberTronLocalClock()
    box.clock = local
    // Written on every pass that reaches here, so once a registered clock has been cleared, the
    // next composition that gets this far takes over the registry.
    TronProcessClock.clock = local
    DisposableEffect(local, clockNumber) {
        onDispose {
            // Cleared only if the registry still holds this local clock, so disposing one
            // composition never erases a clock that another composition registered.
            if (TronProcessClock.clock === local) TronProcessClock.clock = null
        }
    }
    return local
}

/**
 * Shared by the provider and the fallback path, so both build the transition the same way and with
 * the same label.
 */
@Composable
private fun rememberTronLocalClock(): InfiniteTransition =
    rememberInfiniteTransition(label = "tronClock")

/**
 * A float animated forever on the shared Tron clock, pinned at [initialValue]
 * while motion is disabled. Keyed on the clock, so a new clock restarts the
 * animation on it.
 */
@Composable
fun rememberTronFloat(
    duration: Int,
    initialValue: Float = 0f,
    targetValue: Float = 1f,
    repeatMode: RepeatMode = RepeatMode.Restart,
    easing: Easing = LinearEasing,
    label: String,
): State<Float> {
    // Checked first: when motion is off, no clock is resolved and no infinite animation is
    // created.
    val enabled = rememberTronMotionEnabled()
    // Keyed on initialValue, so if the starting value changes while motion is disabled, a fresh
    // state is pinned at the new value.
    if (!enabled) return remember(initialValue) { mutableStateOf(initialValue) }
    val infinite = rememberTronClock()
    // key(infinite) gives the animation a new identity when the clock instance changes, so
    // animateFloat attaches a fresh child to the new transition instead of keeping the remembered
    // one on the old clock.
    return key(infinite) {
        infinite.animateFloat(
            initialValue = initialValue,
            targetValue = targetValue,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = duration, easing = easing),
                repeatMode = repeatMode,
            ),
            label = label,
        )
    }
}

/**
 * Breathing value for vital accents. With motion disabled every breath stays
 * at full presence.
 */
@Composable
fun rememberTronBreathState(duration: Int = 3_600): State<Float> =
    rememberTronSineState(duration, "tronBreath")

/**
 * Calm breathing used by panel edges and active command surfaces.
 */
@Composable
fun rememberTronPulseState(duration: Int = 2_400): State<Float> =
    rememberTronSineState(duration, "tronPulse")

/**
 * Same as [rememberTronPulseState], but disables infinite animation when the caller has no active state to show.
 */
@Composable
fun rememberTronPulseStateWhenWanted(
    enabled: Boolean,
    duration: Int = 2_400,
): State<Float> {
    // A disabled caller gets a constant 1, the same full-presence value the sine helper returns
    // when motion is off, and neither the motion settings nor the clock are read.
    if (!enabled) return remember { mutableStateOf(1f) }
    return rememberTronSineState(duration, "tronPulse")
}

/**
 * Floor for the font size in TronFittedLabel, in sp.
 */
private const val TRON_MIN_LABEL_SP = 8f
/**
 * Fallback duration scale used when the system setting is missing, unreadable, NaN or negative; 1
 * means normal speed.
 */
const val TRON_MOTION_DEFAULT_SCALE = 1f
/**
 * Two pi as a Float, which turns a 0..1 phase into one full sine period.
 */
private const val TRON_TWO_PI = 6.2831855f

/**
 * Director sweep phase for scan/reveal surfaces.
 */
@Composable
fun rememberTronSweepState(duration: Int = 3_200): State<Float> {
    // With motion disabled, the sweep is pinned at 0, its starting position.
    val enabled = rememberTronMotionEnabled()
    if (!enabled) return remember { mutableStateOf(0f) }
    // A linear ramp from 0 to 1 that jumps back to 0 at the end of each period, giving a sawtooth
    // phase for sweeping positions.
    val infinite = rememberTronClock()
    return key(infinite) {
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = duration, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "tronSweepValue",
        )
    }
}

/**
 * Turns a linear 0..1 phase on the shared clock into a smooth breath. sin(2π·phase)·0.5+0.5 stays
 * within 0..1: it starts at 0.5, peaks at 1 a quarter period in and bottoms at 0 at three
 * quarters. For a duration of 2400 ms the peak falls at 600 ms and the trough at 1800 ms. The
 * Restart jump from 1 back to 0 is seamless because the sine has the same value at both ends. With
 * motion off it returns a constant 1.
 */
@Composable
private fun rememberTronSineState(
    duration: Int,
    name: String,
): State<Float> {
    if (!rememberTronMotionEnabled()) return remember { mutableStateOf(1f) }
    val infinite = rememberTronClock()
    val phase = key(infinite) {
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = duration, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "${name}Phase",
        )
    }
    // derivedStateOf recomputes only when phase.value changes, and it is remembered per phase
    // state so the derivation is not rebuilt on every recomposition.
    return remember(phase) {
        derivedStateOf { sin(phase.value * TRON_TWO_PI) * 0.5f + 0.5f }
    }
}

/**
 * Current pulse value for active outlines and shared actions.
 */
@Composable
fun TronPulse(
    duration: Int = 2_400,
): Float = rememberTronPulseState(duration).value

/**
 * Chamfered neon edge as a modifier.
 */
@Composable
fun TronChamferBorder(
    chamfer: Dp = 14.dp,
    color: Color,
    width: Dp = 1.dp,
): Modifier = tronChamferBorderModifier(Modifier, chamfer, color, width)

/**
 * Chamfered surface fill with optional radiance, glow and stroke edges.
 */
@Composable
fun TronChamferSurface(
    chamfer: Dp = 14.dp,
    fill: Color,
    stroke: Color = Color.Transparent,
    strokeWidth: Dp = 1.dp,
    glow: Color = Color.Transparent,
    glowWidth: Dp = 3.dp,
    radiance: List<TronEnergyPair> = emptyList(),
    breath: State<Float>? = null,
): Modifier = tronChamferSurfaceModifier(
    modifier = Modifier,
    chamfer = chamfer,
    fill = fill,
    stroke = stroke,
    strokeWidth = strokeWidth,
    glow = glow,
    glowWidth = glowWidth,
    radiance = radiance,
    breath = breath,
)

/**
 * Extension forms for clearer call sites.
 */
@Composable
fun Modifier.TronChamferBorder(
    chamfer: Dp = 14.dp,
    color: Color,
    width: Dp = 1.dp,
): Modifier = tronChamferBorderModifier(this, chamfer, color, width)

/**
 * Appends to the receiver instead of starting from Modifier, so the caller's earlier modifiers
 * stay ahead of the chamfer drawing.
 */
@Composable
fun Modifier.TronChamferSurface(
    chamfer: Dp = 14.dp,
    fill: Color,
    stroke: Color = Color.Transparent,
    strokeWidth: Dp = 1.dp,
    glow: Color = Color.Transparent,
    glowWidth: Dp = 3.dp,
    radiance: List<TronEnergyPair> = emptyList(),
    breath: State<Float>? = null,
): Modifier = tronChamferSurfaceModifier(
    modifier = this,
    chamfer = chamfer,
    fill = fill,
    stroke = stroke,
    strokeWidth = strokeWidth,
    glow = glow,
    glowWidth = glowWidth,
    radiance = radiance,
    breath = breath,
)

/**
 * drawWithCache builds the outline path and stroke style only when the size or density changes,
 * and each frame just replays drawPath; color and width are captured when the modifier is created.
 * Square caps and miter joins keep the chamfer corners sharp.
 */
private fun tronChamferBorderModifier(
    modifier: Modifier,
    chamfer: Dp,
    color: Color,
    width: Dp,
): Modifier = modifier.drawWithCache {
    val outline = tronChamferPath(size, chamfer.toPx())
    val style = Stroke(
        width = width.toPx(),
        cap = StrokeCap.Square,
        join = StrokeJoin.Miter,
    )
    onDrawBehind {
        drawPath(outline, color, style = style)
    }
}

/**
 * Layers paint back to front in a fixed order: solid fill, radiance brushes, glow stroke, then
 * edge stroke, so the thin edge always sits on top of the wider glow.
 */
private fun tronChamferSurfaceModifier(
    modifier: Modifier,
    chamfer: Dp,
    fill: Color,
    stroke: Color,
    strokeWidth: Dp,
    glow: Color,
    glowWidth: Dp,
    radiance: List<TronEnergyPair>,
    breath: State<Float>?,
): Modifier = modifier.drawWithCache {
    val outline = tronChamferPath(size, chamfer.toPx())
    // A stroke or glow equal to Color.Transparent skips that layer entirely rather than drawing it
    // invisibly; only an exact match skips, so a nearly transparent color still draws.
    val strokeStyle = if (stroke == Color.Transparent) null else Stroke(
        width = strokeWidth.toPx(),
        cap = StrokeCap.Square,
        join = StrokeJoin.Miter,
    )
    val glowStyle = if (glow == Color.Transparent) null else Stroke(
        width = glowWidth.toPx(),
        cap = StrokeCap.Square,
        join = StrokeJoin.Miter,
    )
    // The brushes depend on the size, so they are rebuilt with the cache when the size changes,
    // not on every frame.
    val radianceBrushes = tronRadianceBrushes(radiance, size)
    onDrawBehind {
        drawPath(outline, fill)
        if (radianceBrushes.isNotEmpty()) {
            // breath is read inside the draw lambda, so a changing State redraws without
            // recomposing. Alpha maps 0..1 to 0.55..1: breath 0 gives 0.55, 0.5 gives 0.775, and
            // no breath state keeps it at 1.
            val radianceAlpha = 0.55f + 0.45f * (breath?.value ?: 1f)
            radianceBrushes.forEach { brush ->
                drawPath(outline, brush, alpha = radianceAlpha)
            }
        }
        if (glowStyle != null) drawPath(outline, glow, style = glowStyle)
        if (strokeStyle != null) drawPath(outline, stroke, style = strokeStyle)
    }
}

/**
 * Builds an octagon by cutting each corner of the rectangle at 45 degrees. The cut is clamped to
 * half the shorter side: a 100×20 px panel with a 14 px chamfer gets a 10 px cut, so the top and
 * bottom cut edges meet the sides at mid-height without crossing. A zero cut yields the plain
 * rectangle.
 */
private fun tronChamferPath(panelSize: Size, chamferPx: Float): Path {
    val cut = min(chamferPx, min(panelSize.width, panelSize.height) / 2f)
    return Path().apply {
        moveTo(cut, 0f)
        lineTo(panelSize.width - cut, 0f)
        lineTo(panelSize.width, cut)
        lineTo(panelSize.width, panelSize.height - cut)
        lineTo(panelSize.width - cut, panelSize.height)
        lineTo(cut, panelSize.height)
        lineTo(0f, panelSize.height - cut)
        lineTo(0f, cut)
        close()
    }
}

/**
 * Neon text: the text lit by a blurred shadow glow in [glowColor].
 */
@Composable
fun TronNeonText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    glowColor: Color = color,
    style: TextStyle,
    glowRadius: Dp = 10.dp,
) {
    val density = LocalDensity.current
    // Keyed on density too, because glowRadius is converted to pixels here; the zero offset
    // centers the glow behind the glyphs.
    val glowStyle = remember(style, glowColor, glowRadius, density) {
        style.copy(
            shadow = Shadow(
                color = glowColor,
                offset = Offset.Zero,
                blurRadius = with(density) { glowRadius.toPx() },
            ),
        )
    }
    Text(text = text, color = color, style = glowStyle, modifier = modifier)
}

/**
 * The shell's signature button: a neon-glass slab with a chamfered edge
 * that lights up from within on touch - an inner bloom rises and the
 * whole button drops a hair.
 * Accessibility: `Button` role, the `label` as text, 48 dp minimum height.
 */
@Composable
fun TronNeonButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    icon: ImageVector? = null,
    color: Color,
    testTag: String? = null,
) {
    // The button owns its interaction source, so the press state collected from it drives both the
    // scale and the bloom.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressing shrinks the button to 0.96 over 110 ms; on release it animates back to 1 with the
    // same spec.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(110, easing = TronMotionEasing),
        label = "tronButtonScale",
    )
    // The bloom alpha rests at 0.45 and rises to 1 while pressed, over 180 ms, a little slower
    // than the scale.
    val innerBloom by animateFloatAsState(
        targetValue = if (pressed) 1f else 0.45f,
        animationSpec = tween(180, easing = TronMotionEasing),
        label = "tronButtonBloom",
    )
    // The fill and edge colors are derived from the accent once per color change.
    val fill = remember(color) { color.copy(alpha = 0.10f) }
    val edge = remember(color) { color.copy(alpha = 0.90f) }
    // Radial inner bloom of the accent color, fading out to the edges.
    val bloomBrush = remember(color) {
        Brush.radialGradient(
            colors = listOf(color.copy(alpha = 0.40f), color.copy(alpha = 0f)),
            radius = Float.POSITIVE_INFINITY,
        )
    }
    // indication is null, so there is no ripple and the only press feedback is the scale and the
    // bloom; the test tag is added only when one is given.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .graphicsLayer {
                // Scaling is applied in the graphics layer, so the press shrink is a draw-time
                // transform and leaves the measured size and layout unchanged.
                scaleX = pressScale
                scaleY = pressScale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The inner bloom rides underneath the glass; its alpha follows the
        // press, so the button lights up from within and goes out the same way.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = innerBloom }
                .drawBehind { drawRect(bloomBrush) },
        )
        // Drawn after the bloom, so the translucent fill and edge sit over the light.
        // TronChamferSurface is called without a receiver, so it builds a fresh modifier, which
        // then() appends.
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(
                    TronChamferSurface(
                        chamfer = 10.dp,
                        fill = fill,
                        stroke = edge,
                        strokeWidth = 1.dp,
                    ),
                ),
        )
        // Composed last, so the icon and label draw above both layers.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (icon != null) {
                // The icon is fixed at 18 dp and followed by an 8 dp gap before the label.
                TronIcon(icon, null, Modifier.size(18.dp), color)
                Spacer(Modifier.width(8.dp))
            }
            TronNeonText(
                text = label,
                color = color,
                glowColor = color,
                style = TronType.hudLabel,
                glowRadius = 6.dp,
            )
        }
    }
}

/**
 * Glowing text crossed by a cold and a hot light moving in opposite
 * directions, with a scan line sweeping down over it.
 */
@Composable
fun TronRedBlueEnergyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    style: TextStyle,
    shadowColor: Color,
    blurRadius: Dp = 16.dp,
    hotColor: Color = TronRed,
    coldColor: Color = TronBlue,
    durationMillis: Int = 6_400,
) {
    val density = LocalDensity.current
    // Reverse mode makes the lights glide across and back: the phase rises from 0 to 1 over
    // durationMillis and falls back over the next period, so with 6400 ms a full round trip takes
    // 12800 ms. With motion off both phases stay at 0, which keeps the lights outside the text
    // and the scan band hidden.
    val phase = rememberTronFloat(
        durationMillis,
        repeatMode = RepeatMode.Reverse,
        label = "tronRedBlueEnergySweep",
    )
    // The scan runs at twice the duration and restarts, so by default one downward sweep lasts
    // 12800 ms.
    val scanPhase = rememberTronFloat(
        durationMillis * 2,
        repeatMode = RepeatMode.Restart,
        label = "tronRedBlueEnergyScan",
    )
    val glowStyle = remember(style, shadowColor, blurRadius, density) {
        style.copy(
            shadow = Shadow(
                color = shadowColor,
                offset = Offset.Zero,
                blurRadius = with(density) { blurRadius.toPx() },
            ),
        )
    }
    // The brushes depend on the height, so they are built once per size; the phase is read in the
    // draw block, so the lights move every frame without recomposition. Both brushes use 0.92 of
    // the height, the same radius tronEnergyLightPositions derives, so each gradient fades out
    // exactly at the circle's rim.
    val energyModifier = modifier.drawWithCache {
        val glowRadius = size.height * 0.92f
        val coldBrush = tronEnergyColdBrush(coldColor, glowRadius)
        val hotBrush = tronEnergyHotBrush(hotColor, glowRadius)
        onDrawBehind {
            drawTronEnergyLights(
                progress = phase.value,
                coldBrush = coldBrush,
                hotBrush = hotBrush,
            )
        }
    }
    Box(
        modifier = energyModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The text draws over the lights, which the parent Box paints behind its content with
        // drawBehind.
        Text(text = text, color = color, style = glowStyle)
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = scanLineAlpha(scanPhase.value) }
                .drawWithCache {
                    // The gradient peaks at the text color with 20% alpha in the middle of the
                    // band and fades to transparent at both ends.
                    val scanMarker = Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.5f to TronText.copy(alpha = 0.2f),
                        1f to Color.Transparent,
                    )
                    onDrawBehind {
                        val markerHeight = size.height * 0.55f
                        // The offset runs from -markerHeight at phase 0, with the band just above
                        // the top, to size.height at phase 1, with the band just below the bottom.
                        // For text 40 px tall the band is 22 px high and travels from -22 to 40.
                        val offset = (size.height + markerHeight) * scanPhase.value - markerHeight
                        drawRect(
                            brush = scanMarker,
                            topLeft = Offset(0f, offset),
                            size = Size(size.width, markerHeight),
                        )
                    }
                },
        )
    }
}

/**
 * The cold light moves left to right and the hot light right to left, each starting one radius
 * outside the bounds so it enters and leaves the area completely. Example: width 200 and height 50
 * give radius 46 and travel 292. At progress 0, coldX is -46 and hotX is 246; at 0.5 both are at
 * 100, the center; at 1 they have swapped places.
 */
internal fun tronEnergyLightPositions(
    width: Float,
    height: Float,
    progress: Float,
): TronEnergyLights {
    val radius = height * 0.92f
    val travel = width + radius * 2f
    val coldX = -radius + travel * progress
    val hotX = width + radius - travel * progress
    return TronEnergyLights(coldX = coldX, hotX = hotX, radius = radius)
}

internal fun tronEnergyColdBrush(coldColor: Color, radius: Float): Brush = Brush.radialGradient(
    colors = listOf(coldColor.copy(alpha = 0.46f), Color.Transparent),
    radius = radius,
)

internal fun tronEnergyHotBrush(hotColor: Color, radius: Float): Brush = Brush.radialGradient(
    colors = listOf(hotColor.copy(alpha = 0.46f), Color.Transparent),
    radius = radius,
)

/**
 * Each light is drawn at the canvas center and moved with translate, so the radial gradient, which
 * is laid out for the draw area, moves with the circle instead of staying fixed. The vertical
 * translate is zero, so both lights stay on the middle line.
 */
internal fun DrawScope.drawTronEnergyLights(
    progress: Float,
    coldBrush: Brush,
    hotBrush: Brush,
) {
    val lights = tronEnergyLightPositions(size.width, size.height, progress)
    val lightRadius = lights.radius
    val center = Offset(size.width / 2f, size.height / 2f)

    translate(left = lights.coldX - center.x, top = size.height / 2f - center.y) {
        drawCircle(
            brush = coldBrush,
            radius = lightRadius,
            center = center,
        )
    }
    translate(left = lights.hotX - center.x, top = size.height / 2f - center.y) {
        drawCircle(
            brush = hotBrush,
            radius = lightRadius,
            center = center,
        )
    }
}

/**
 * Only the positive half of the sine shows: alpha rises from 0 to 1 at a quarter of the phase,
 * returns to 0 at half, and stays at 0 for the second half. The scan band is therefore visible
 * only while the phase is between 0 and 0.5.
 */
private fun scanLineAlpha(progress: Float): Float = (sin(progress * TRON_TWO_PI)).coerceAtLeast(0f)

/**
 * A label style shrunk to fit [maxWidth], never cropped: the font size steps
 * down by 0.5 sp to a floor of 8 sp and the letter spacing by 0.1 sp to 0.2 sp,
 * at most 24 steps. At the floor the label may still overflow by a hair.
 */
@Composable
fun TronFittedLabel(
    text: String,
    base: TextStyle,
    maxWidth: Dp,
): TextStyle {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val maxWidthPx = with(density) { maxWidth.toPx() }
    // Remembered per text, base style and pixel width, so measuring runs only when one of them
    // changes; density changes reach this block through maxWidthPx.
    return remember(text, base, maxWidthPx) {
        var style = base
        // A width of zero or less, or a base style without an explicit font size or letter
        // spacing, returns the base unchanged, because there is nothing to step down from.
        if (maxWidthPx <= 0f || base.fontSize.isUnspecified || base.letterSpacing.isUnspecified) {
            style
        } else {
            var size = base.fontSize
            var tracking = base.letterSpacing
            var attempts = 0
            while (attempts < 24) {
                // Measured on one line without wrapping, so the width is the label's full natural
                // width.
                val width = measurer.measure(text, style = style, maxLines = 1, softWrap = false)
                    .size.width
                if (width <= maxWidthPx) break
                attempts++
                val nextSize = (size.value - 0.5f).coerceAtLeast(min(TRON_MIN_LABEL_SP, size.value)).sp
                val nextTracking = (tracking.value - 0.1f).coerceAtLeast(min(0.2f, tracking.value)).sp
                // Both floors have been reached and nothing can shrink further, so the loop ends
                // early with the floor style even if the label still overflows.
                if (nextSize == size && nextTracking == tracking) break
                size = nextSize
                tracking = nextTracking
                // Always rebuilt from base, so only the size and tracking differ from the caller's
                // style.
                style = base.copy(fontSize = size, letterSpacing = tracking)
            }
            style
        }
    }
}

/**
 * Reads the system animator duration scale and falls back to 1 when the setting is absent,
 * unreadable, NaN or negative. A value of 0 passes through unchanged, and that is what
 * tronMotionEnabled treats as motion off.
 */
fun tronAnimatorDurationScale(context: Context): Float {
    return try {
        val value = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            TRON_MOTION_DEFAULT_SCALE,
        )
        if (value.isNaN() || value < 0f) TRON_MOTION_DEFAULT_SCALE else value
    } catch (_: Settings.SettingNotFoundException) {
        TRON_MOTION_DEFAULT_SCALE
    } catch (_: SecurityException) {
        TRON_MOTION_DEFAULT_SCALE
    }
}

/**
 * Below API 26 there is no system query, so animators are treated as enabled and only the duration
 * scale decides.
 */
fun tronAnimatorsEnabled(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ValueAnimator.areAnimatorsEnabled() else true

/**
 * Loads the scale into TronMotionScale once per Context and returns its scale state; later
 * recompositions with the same context reuse that state without reloading it.
 */
@Composable
fun rememberTronAnimatorDurationScale(): State<Float> {
    val context = LocalContext.current
    return remember(context) {
        TronMotionScale.load(context)
        TronMotionScale.scale
    }
}

/**
 * Animations are disabled when the process carries a zero `animator_duration_scale`
 * or when Android reports animators disabled (API 26+).
 */
@Composable
fun rememberTronMotionEnabled(): Boolean {
    // Both conditions must hold: a positive duration scale and, on API 26 and later, animators
    // reported as enabled.
    val animatorScale = rememberTronAnimatorDurationScale().value
    return tronMotionEnabled(animatorScale) && tronAnimatorsEnabled()
}

/**
 * Whether infinite animations should run for the current process-wide duration scale.
 */
fun tronMotionEnabled(animatorScale: Float): Boolean = animatorScale > 0f

/**
 * The inward entrance of shell content: slide + fade + a hair of scale,
 * on [TronMotionEasing] - arrivals approach with a landing, they do not
 * bounce.
 */
@Composable
fun tronEnterTransition(slide: Dp = TronMotionTiming.SLIDE): EnterTransition {
    val density = LocalDensity.current
    // Converted to whole pixels, so the remembered transition is rebuilt only when the pixel
    // offset changes.
    val slidePx = with(density) { slide.toPx() }.toInt()
    return remember(slidePx) {
        // All three parts share the same 420 ms spec, so the fade, the scale up from 0.94 and the
        // slide up from slidePx below the final position finish together.
        fadeIn(tween(420, easing = TronMotionEasing)) +
            scaleIn(
                tween(420, easing = TronMotionEasing),
                initialScale = 0.94f,
            ) +
            slideInVertically(tween(420, easing = TronMotionEasing)) { slidePx }
    }
}

/**
 * The outward exit: slide up + fade + a hair of scale.
 */
@Composable
fun tronExitTransition(slide: Dp = TronMotionTiming.SLIDE): ExitTransition {
    val density = LocalDensity.current
    val slidePx = with(density) { slide.toPx() }.toInt()
    return remember(slidePx) {
        // Exits are faster at 240 ms, shrink to 0.96 and slide upward by slidePx, the opposite
        // direction of the entrance.
        fadeOut(tween(240, easing = TronMotionEasing)) +
            scaleOut(
                tween(240, easing = TronMotionEasing),
                targetScale = 0.96f,
            ) +
            slideOutVertically(tween(240, easing = TronMotionEasing)) { -slidePx }
    }
}

/**
 * The shell's default focus vocabulary for [androidx.compose.animation.AnimatedVisibility].
 */
@Composable
fun TronMotionVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    slide: Dp = TronMotionTiming.SLIDE,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // With motion off, the content appears and disappears at once, and the enter and exit
    // transitions are never built.
    val enabled = rememberTronMotionEnabled()
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (enabled) tronEnterTransition(slide) else EnterTransition.None,
        exit = if (enabled) tronExitTransition(slide) else ExitTransition.None,
        content = content,
    )
}

/**
 * Focused fade + micro-zoom for meaningful content swaps.
 */
@Composable
fun <T> TronMotionContent(
    targetState: T,
    modifier: Modifier = Modifier,
    label: String = "tronMotionContent",
    content: @Composable AnimatedContentScope.(T) -> Unit,
) {
    // With motion on, each swap fades and scales both ways over 320 ms at the same time: the
    // incoming content grows from 0.94 while the outgoing content shrinks to 0.96.
    val enabled = rememberTronMotionEnabled()
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = {
            if (enabled) {
                (
                    fadeIn(tween(320, easing = TronMotionEasing)) +
                        scaleIn(
                            tween(320, easing = TronMotionEasing),
                            initialScale = 0.94f,
                        )
                    ) togetherWith (
                    fadeOut(tween(320, easing = TronMotionEasing)) +
                            scaleOut(
                                tween(320, easing = TronMotionEasing),
                                targetScale = 0.96f,
                            )
                    )
            } else {
                // With motion disabled, content swaps instantly with no fade or scale.
                EnterTransition.None togetherWith ExitTransition.None
            }
        },
        label = label,
        content = content,
    )
}
