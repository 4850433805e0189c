/*
 * Paints a warm yellow-gold "light" layer for Compose surfaces and builds one icon button from it.
 * Glows, blooms, falloff brushes and the press shockwave are all cached radial or stroke draws,
 * each sized from the node's own bounds. Breathing values arrive as `State<Float>` and are read
 * only inside draw lambdas, so animating them redraws without recomposing. `TronEnergyCapsule`
 * ties the pieces together on the Tron path. It remembers one interaction source and turns it into
 * press state, resolves its breath from a parameter, a composition local or a still pulse, then
 * stacks press scale, shockwave, swell, a chamfered plate and the icon.
 */
package com.example.ui.components

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronEnergyHot
import com.example.ui.theme.TronEnergyOrange
import com.example.ui.theme.TronEnergyYellow
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.WhoCallerThemeStyle

/**
 * THE TRON HARNESS — one place for every cheap synthetic Tron light. Ambient capsules breathe very
 * slowly while a deliberate tap can release one bounded swell.
 *
 * One warm yellow-gold energy family.
 */

val TronEnergy: Color = TronEnergyYellow

val TronEnergyBright: Color = TronEnergyHot

val TronEnergyDeep: Color = TronEnergyOrange

/**
 * The base energy colour at 40% alpha, computed once when the file's top-level values are
 * initialised.
 */
val TronEnergyWash: Color = TronEnergy.copy(alpha = 0.40f)

/**
 * Defaults to null, so any reader outside a provider must supply its own fallback; the capsule
 * falls through to a still pulse in that case.
 */
internal val LocalTronConsoleLight = compositionLocalOf<TronRadianceState?>(defaultFactory = { null })

/**
 * Wraps plain mutable states that nothing here animates, so readers see breath 1 and scan 0 unless
 * something writes to them.
 */
internal fun stillTronRadiance(breath: Float = 1f, scan: Float = 0f): TronRadianceState =
    TronRadianceState(
        breath = mutableStateOf(breath),
        scan = mutableStateOf(scan),
    )

/**
 * A bare mutable state with no animation attached, so draw-time readers always see the same value
 * unless it is written.
 */
internal fun stillTronPulse(value: Float = 1f): State<Float> = mutableStateOf(value)

/**
 * A STILL radiance pair for previews / surfaces rendered outside the live dashboard console — a
 * capsule or channel card with nothing ambient behind it just stays a steady-lit synthetic panel.
 */
@Composable
internal fun rememberStillTronRadiance(): TronRadianceState =
    androidx.compose.runtime.remember { stillTronRadiance() }

/**
 * `remember` keeps one State instance across recompositions, so draw lambdas that captured it keep
 * reading the same object.
 */
@Composable
internal fun rememberStillTronPulse(): State<Float> =
    androidx.compose.runtime.remember { stillTronPulse() }

/**
 * Ambient yellow-gold radiance behind rectangular panels, promoted capsules, and chooser plates —
 * the resting synthetic glow of lit comlink/console surfaces.
 */
internal fun Modifier.tronEnergyGlow(energy: Color = TronEnergy, intensity: Float = 1f): Modifier = drawWithCache {
    // Clamping keeps every stop alpha inside [0, 0.46], whatever intensity the caller passes.
    val strength = intensity.coerceIn(0f, 1f)
    // The radius is 92% of half the shorter side, floored at 1px so a zero-sized node still gets a
    // positive radius; a 100×40 node gives 18.4px.
    val radius = (size.minDimension / 2f * 0.92f).coerceAtLeast(1f)
    val centre = Offset(size.width / 2f, size.height / 2f)
    // Each channel moves 55% of the way from `energy` toward `TronEnergyBright`. If red is 0.90 in
    // `energy` and 1.00 in bright, the centre red is 0.955; alpha is set per stop below.
    val hotCentre = Color(
        red = energy.red + (TronEnergyBright.red - energy.red) * 0.55f,
        green = energy.green + (TronEnergyBright.green - energy.green) * 0.55f,
        blue = energy.blue + (TronEnergyBright.blue - energy.blue) * 0.55f,
    )
    // A plain list spaces the five stops evenly (0, 0.25, 0.5, 0.75, 1), so alpha falls 0.46 →
    // 0.20 → 0.085 → 0.03 → 0, each scaled by strength.
    val glow = Brush.radialGradient(
        listOf(
            hotCentre.copy(alpha = 0.46f * strength),
            energy.copy(alpha = 0.20f * strength),
            energy.copy(alpha = 0.085f * strength),
            energy.copy(alpha = 0.03f * strength),
            Color.Transparent,
        ),
        center = centre,
        radius = radius,
    )
    // `drawWithCache` rebuilds the brush only when size or captured values change. The rect fills
    // the whole node, but the gradient is already transparent past the radius.
    onDrawBehind { drawRect(glow) }
}

/**
 * [TronEnergyPair]-aware glow: radiates the pair's `core` instead of the amber `energy`, with the
 * bright pole compressed to a soft rim (so the centre never bleeds out to white).
 */
internal fun Modifier.tronEnergyPairGlow(energy: TronEnergyPair, intensity: Float = 1f): Modifier = drawWithCache {
    // Same clamp and geometry as `tronEnergyGlow`, so both glows fit a node identically.
    val strength = intensity.coerceIn(0f, 1f)
    val radius = (size.minDimension / 2f * 0.92f).coerceAtLeast(1f)
    val centre = Offset(size.width / 2f, size.height / 2f)
    // Only 35% toward bright, against 55% in `tronEnergyGlow`, so the centre stays close to the
    // pair's own `hot` colour.
    val rim = Color(
        red = energy.hot.red + (TronEnergyBright.red - energy.hot.red) * 0.35f,
        green = energy.hot.green + (TronEnergyBright.green - energy.hot.green) * 0.35f,
        blue = energy.hot.blue + (TronEnergyBright.blue - energy.hot.blue) * 0.35f,
    )
    // The centre stop uses the rim mix at 0.52, then the pair's `core` at 0.24, 0.10 and 0.035,
    // then transparent, all times strength.
    val glow = Brush.radialGradient(
        listOf(
            rim.copy(alpha = 0.52f * strength),
            energy.core.copy(alpha = 0.24f * strength),
            energy.core.copy(alpha = 0.10f * strength),
            energy.core.copy(alpha = 0.035f * strength),
            Color.Transparent,
        ),
        center = centre,
        radius = radius,
    )
    onDrawBehind { drawRect(glow) }
}

// --- COLOR-AS-LIGHT: ONE FALLOFF FAMILY -------------------------------------
//
// Every soft light here — the warm comfort light, the ground pool — is the SAME thing: a radial
// brush built from colour stops around the light's own centre. This is the single private composer
// those helpers raise from, so "how bright, where, and how long until it relaxes" lives in exactly
// one place: a cheap radial fill (no masks, no blur).
private fun tronFalloff(
    stops: List<Pair<Float, Color>>,
    center: Offset,
    radius: Float,
): Brush = Brush.radialGradient(*stops.toTypedArray(), center = center, radius = radius)

/** Alpha share of the warm light at its centre. */
const val TRON_WARM_CENTRE_GENTLENESS = 0.55f

/** Alpha share of the warm light where it gathers toward the edge. */
const val TRON_WARM_EDGE_SHARE = 0.85f

/** Radial position where the warm light gathers. */
const val TRON_WARM_GATHER_AT = 0.7f

/** Alpha of the ground pool at its centre, before [tronGroundPoolLight]'s intensity. */
const val TRON_GROUND_POOL_ALPHA = 0.22f

/**
 * A WARM light spill — the cheap kin of [tronEnergyGlow] for the comfort-heat states. Same falloff
 * family and radial brush (no mask/blur), single-hue in [warm]: only its alpha changes, gentle at
 * the centre and gathering toward the rim. [strength] is the glow weight.
 */
internal fun tronWarmComfortLight(
    warm: Color,
    strength: Float,
    center: Offset,
    radius: Float,
): Brush {
    // The clamp bounds every stop alpha to the colour's full alpha times at most 1.
    val glow = strength.coerceIn(0f, 1f)
    // Alpha rises outward: 0.55·glow at the centre, 0.85·glow at 70% of the radius, full glow at
    // the rim. At glow 0.5 this reads 0.275, 0.425, 0.5.
    return tronFalloff(
        listOf(
            0f to warm.copy(alpha = 0.55f * glow),
            TRON_WARM_GATHER_AT to warm.copy(alpha = 0.85f * glow),
            1f to warm.copy(alpha = glow),
        ),
        center,
        radius,
    )
}

/**
 * A pool of light cast flat against the ground under a surface. Same falloff family as every other
 * helper here, DENSEST AT ITS OWN CENTRE and relaxing to [fade] at the edge: a plain radial fill,
 * no blur, no stencil.
 *
 * Single-hue by contract: pass [fade] = the pool color at alpha 0 instead of `Color.Transparent`
 * to keep the CHANNEL at the edge. The amount scales by [intensity] alone.
 */
internal fun tronGroundPoolLight(
    color: Color,
    fade: Color = Color.Transparent,
    intensity: Float = 1f,
    center: Offset,
    radius: Float,
): Brush {
    // The clamp means an intensity above 1 cannot push the centre past alpha 0.22.
    val strength = intensity.coerceIn(0f, 1f)
    // Two stops only, so alpha interpolates straight from the centre value to `fade`. At intensity
    // 0.5 the centre alpha is 0.11.
    return tronFalloff(
        listOf(0f to color.copy(alpha = TRON_GROUND_POOL_ALPHA * strength), 1f to fade),
        center,
        radius,
    )
}

/**
 * The DIEGETIC SHOCKWAVE: when a deliberate tap release-swell lands, a ring of light rolls outward
 * from the capsule's centre and fades. It scales a shape and cools an alpha — no gradients, no
 * particles, no blur. Drawn ABOVE the content so the wavefront visibly passes over the symbol.
 */
internal fun Modifier.tronEnergyShockwave(
    progress: Animatable<Float, AnimationVector1D>,
    energy: Color = TronEnergy,
): Modifier = drawWithCache {
    // The ring ends at 85% of the shorter side, past half of it, so on a square node it rolls
    // beyond the edges before vanishing.
    val maxRadius = size.minDimension * 0.85f
    // Stroke is 14% of the shorter side, at least 1.5px so tiny nodes still show a visible ring.
    val strokeWidth = (size.minDimension * 0.14f).coerceAtLeast(1.5f)
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    val centre = Offset(size.width / 2f, size.height / 2f)
    onDrawWithContent {
        drawContent()
        // `Animatable.value` is snapshot state read inside the draw lambda, so each animation
        // frame invalidates only this draw.
        val p = progress.value.coerceIn(0f, 1f)
        // At progress 0 nothing is drawn, which is the resting state between presses.
        if (p > 0f) {
            // Quadratic fade: at p = 0.5 the fade is 0.25, giving alpha 0.2 at radius 0.425 × the
            // shorter side; at p = 1 it is fully gone.
            val fade = (1f - p) * (1f - p)
            drawCircle(
                color = energy.copy(alpha = 0.8f * fade),
                radius = maxRadius * p,
                center = centre,
                style = stroke,
            )
        }
    }
}

// --- THE CINEMATIC TRON LANGUAGE ---------------------------------------------------
//
// The mechanical tier of the Tron experience: ambient coherent energy (the slow "breath"), the
// diegetic energy shockwave (the button wave), and per-element light through falloff maps — all as
// ONE tunable family so the whole layer can be dialed from a few constants.

/** Global bloom strength — the tuning knob of the whole cinematic layer. */
const val TRON_CINEMATIC_BLOOM_ALPHA = 0.16f

/** Bloom split: wide warm wash vs center core (both scale by [TRON_CINEMATIC_BLOOM_ALPHA]). */
const val TRON_CINEMATIC_WASH_SHARE = 0.3f
/**
 * The two shares sum to 1, so at intensity 1 the bloom alpha of 0.16 splits into 0.048 for the
 * wash and 0.112 for the core.
 */
const val TRON_CINEMATIC_CORE_SHARE = 0.7f

/** Breath floor — the bloom fades to this fraction of its strength at the bottom of a breath. */
const val TRON_CINEMATIC_BREATH_FLOOR = 0.55f

/**
 * The surface's bloom fill and breathing bevel rail, drawn beneath the content: a wide warm wash,
 * a hot centre core, and a rounded rail inset by half its stroke. [breath] scales all three between
 * [TRON_CINEMATIC_BREATH_FLOOR] and full strength; [rail] turns the rail off.
 */
internal fun Modifier.tronCinematicBloom(
    energy: Color = TronEnergy,
    hot: Color = TronEnergyBright,
    breath: Float = 1f,
    intensity: Float = 1f,
    rail: Boolean = true,
): Modifier = tronCinematicBloomModifier(energy, hot, { breath }, intensity, rail)

/**
 * [breath] is ANY breathing [State]. It is read in the DRAW phase, so animating this value redraws
 * only the layer.
 */
internal fun Modifier.tronCinematicBloom(
    energy: Color = TronEnergy,
    hot: Color = TronEnergyBright,
    breath: State<Float>,
    intensity: Float = 1f,
    rail: Boolean = true,
): Modifier = tronCinematicBloomModifier(energy, hot, { breath.value }, intensity, rail)

/**
 * Both public overloads end here. Breath arrives as a lambda invoked inside `onDrawWithContent`:
 * the State overload's reads trigger redraws, and the Float overload returns a fixed value.
 */
private fun Modifier.tronCinematicBloomModifier(
    energy: Color,
    hot: Color,
    breath: () -> Float,
    intensity: Float,
    rail: Boolean,
): Modifier = drawWithCache {
    // Every alpha below is relative to this, so intensity 1 caps the core centre at 0.112.
    val strength = intensity.coerceIn(0f, 1f) * TRON_CINEMATIC_BLOOM_ALPHA
    val centre = Offset(size.width / 2f, size.height / 2f)
    // The warm wash: wide radial falloff of the energy family.
    val wash = Brush.radialGradient(
        listOf(
            energy.copy(alpha = TRON_CINEMATIC_WASH_SHARE * strength),
            energy.copy(alpha = TRON_CINEMATIC_WASH_SHARE * strength * 0.34f),
            Color.Transparent,
        ),
        center = centre,
        radius = (maxOf(size.width, size.height) * 0.60f).coerceAtLeast(1f),
    )
    // The hot core: the brighter falloff map centered on the surface.
    val core = Brush.radialGradient(
        listOf(
            hot.copy(alpha = TRON_CINEMATIC_CORE_SHARE * strength),
            energy.copy(alpha = TRON_CINEMATIC_CORE_SHARE * strength * 0.42f),
            Color.Transparent,
        ),
        center = centre,
        radius = (minOf(size.width, size.height) * 0.56f).coerceAtLeast(1f),
    )
    // The bevel rail — a rounded outline inset by half its stroke.
    val stroke = 1.5.dp.toPx()
    // A fixed 6dp corner, independent of node size.
    val cornerRadius = CornerRadius(6.dp.toPx())
    // The rail is shrunk by one full stroke and offset by half of one. The centred stroke's outer
    // edge then lands exactly on the node bounds: 100×40px at a 3px stroke gives a 97×37 rail at
    // (1.5, 1.5).
    val railSize = Size((size.width - stroke).coerceAtLeast(0f), (size.height - stroke).coerceAtLeast(0f))
    // The bloom and rail draw first and the content last, so the content sits on top of the light.
    onDrawWithContent {
        // The breath maps the bloom between the floor and full strength.
        val factor = TRON_CINEMATIC_BREATH_FLOOR +
            (1f - TRON_CINEMATIC_BREATH_FLOOR) * breath().coerceIn(0f, 1f)
        // With the 0.55 floor, breath 0 gives factor 0.55, breath 0.5 gives 0.775, and breath 1
        // gives full strength.
        drawRect(wash, alpha = factor)
        drawRect(core, alpha = factor)
        // Skipped when disabled or when the node is no larger than the stroke, leaving the rail no
        // area.
        if (rail && railSize.width > 0f && railSize.height > 0f) {
            // The rail stays at 55% of the breathing factor, so it dims and brightens with the
            // bloom.
            val railColor = energy.copy(alpha = factor * 0.55f)
            val inset = stroke / 2f
            drawRoundRect(
                color = railColor,
                topLeft = Offset(inset, inset),
                size = railSize,
                cornerRadius = cornerRadius,
                style = Stroke(width = stroke),
            )
        }
        // Drawing content after the light keeps the glyph and children readable above it.
        drawContent()
    }
}

/**
 * THE GROUND LIGHT: the body colour lifted by the energy family's falloff — first toward [energy]
 * by the wash share of the bloom, then toward [hot] by the core share — as one bounded chroma lift.
 */
internal fun tronCinematicGround(
    body: Color,
    energy: Color = TronEnergy,
    hot: Color = TronEnergyBright,
    intensity: Float = 1f,
): Color {
    // At intensity 1 the body is lifted by weight 0.048 toward `energy`, then by 0.112 toward
    // `hot`. Intensity 0 passes zero weights to both `litBy` calls.
    val strength = intensity.coerceIn(0f, 1f) * TRON_CINEMATIC_BLOOM_ALPHA
    // A bounded lift by the wash and core shares of the bloom — calm, atmospheric, never bright.
    return body.litBy(energy, TRON_CINEMATIC_WASH_SHARE * strength).litBy(hot, TRON_CINEMATIC_CORE_SHARE * strength)
}

/** The shared press idiom for Tron buttons. Only an actual press releases a wave. */
@Composable
internal fun rememberTronPressState(interactionSource: MutableInteractionSource): TronPressState {
    // A State derived from the interaction source, so a press or release recomposes this caller.
    val pressed by interactionSource.collectIsPressedAsState()
    // Remembered once per caller and starting at 0, so the shockwave progress survives
    // recompositions.
    val energy = androidx.compose.runtime.remember { Animatable(0f) }
    // Keyed on `pressed`: each change cancels the running coroutine and starts a new one, so a
    // release interrupts a swell midway.
    LaunchedEffect(pressed) {
        if (!pressed) {
            // On release the ring jumps to 0 instead of finishing, so no wave is drawn after the
            // finger lifts.
            energy.snapTo(0f)
            return@LaunchedEffect
        }
        // Restarting from 0 makes every press roll the ring out from the centre, even if a
        // previous run was cut short.
        energy.snapTo(0f)
        energy.animateTo(1f, tween(durationMillis = 520, easing = FastOutSlowInEasing))
    }
    // Scale and energy are step values from `pressed` (0.88/1 and 1/0). Only `shockwave` carries
    // the animated progress.
    return TronPressState(
        pressed = pressed,
        pressScale = if (pressed) 0.88f else 1f,
        energy = if (pressed) 1f else 0f,
        shockwave = energy,
    )
}

/**
 * THE DIEGETIC PRESS IDIOM for every Tron button — capsule and cylinder shape the SAME tactile
 * material, so there is exactly one press dramaturgy. A small live scale (it tracks the one
 * interaction source, so a drag-off cancels it on the same frame) plus the shockwave and energy
 * swell while pressed.
 */
internal fun Modifier.tronEnergyPress(state: TronPressState): Modifier = graphicsLayer {
    // `graphicsLayer` scales about the node's centre by default, so a pressed capsule shrinks in
    // place to 88%.
    scaleX = state.pressScale
    scaleY = state.pressScale
}.then(
    if (state.energy > 0f) {
        // Added only while pressed. The shockwave calls `drawContent` before its ring, so the ring
        // lands above the swell and everything later in the chain; the swell draws behind its own
        // content.
        Modifier.tronEnergyShockwave(state.shockwave).tronEnergySwell(state.energy)
    } else {
        // At rest the chain adds no drawing at all.
        Modifier
    },
)

/** Uniform mid-plane glow bloom, swelling with [strength] — kept private beside its capsule caller. */
private fun Modifier.tronEnergySwell(strength: Float): Modifier = drawWithCache {
    // Alpha falls from 0.26 in `TronEnergy` to 0.10 in `TronEnergyDeep` to transparent at half the
    // shorter side. `tronEnergyPress` passes strength 1 whenever it adds this swell.
    val swell = Brush.radialGradient(
        listOf(
            TronEnergy.copy(alpha = 0.26f * strength.coerceIn(0f, 1f)),
            TronEnergyDeep.copy(alpha = 0.10f * strength.coerceIn(0f, 1f)),
            Color.Transparent,
        ),
        center = Offset(size.width / 2f, size.height / 2f),
        radius = (size.minDimension / 2f).coerceAtLeast(1f),
    )
    // Drawn behind the content, so the swell lights the plate area without covering the glyph.
    onDrawBehind { drawRect(swell) }
}

/**
 * THE TRON ACTION CAPSULE: one still synthetic chamfer panel with a dim yellow-gold rail and a bright
 * hot left spine. Active capsules promote the same plate instead of becoming a different button. Ambient
 * radiance breathes very slowly; the local press wave is gesture-exclusive. The icon is TINTABLE vector
 * geometry drawn via [TronIcon].
 *
 * Pair/chooser surfaces supply [energy] explicitly. It defaults to [TronEnergy].
 */
@Composable
internal fun TronEnergyCapsule(
    onClick: () -> Unit,
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    height: Dp = 30.dp,
    active: Boolean = false,
    /** Explicit glyph tint; wins over the plate's own active/idle colour when set. */
    color: Color? = null,
    energy: Color = TronEnergy,
    testTag: String? = null,
    /**
     * The caller's already-themed chip recipe. When the Tron look is off, a supplied look paints the
     * capsule; null falls back to the themed filter-chip recipe. The Tron look ignores it.
     */
    look: LegacyCapsuleLook? = null,
    iconSize: Dp? = null,
    breath: State<Float>? = null,
) {
    // The tag is applied only when one is given.
    val testTagModifier = if (testTag != null) Modifier.testTag(testTag) else Modifier
    // The default glyph is 53% of the height, so a 30dp capsule gets a 15.9dp icon.
    val glyphSize = iconSize ?: (height * 0.53f)
    // The non-Tron branch renders a standard Surface and returns before any Tron state is
    // remembered.
    if (!com.example.ui.theme.WhoCallerThemeStyle.isTron()) {
        // Non-Tron fallback: the caller's look, or the themed filter-chip recipe.
        val resolvedLook = look ?: LegacyCapsuleLook(
            shape = com.example.ui.theme.AppShape.chip,
            container = com.example.ui.theme.WhoCallerThemeStyle.filterChipContainer(active),
            border = com.example.ui.theme.WhoCallerThemeStyle.filterChipBorder(active),
            tint = com.example.ui.theme.WhoCallerThemeStyle.filterChipContent(active),
        )
        // `size(height)` makes the capsule square. Clipping before `clickable` keeps the default
        // indication inside the look's shape.
        Surface(
            modifier = modifier
                .size(height)
                .clip(resolvedLook.shape)
                .clickable { onClick() }
                .then(testTagModifier),
            shape = resolvedLook.shape,
            color = resolvedLook.container,
            border = resolvedLook.border,
        ) {
            // Centres the glyph inside the square Surface.
            androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
                // The Surface's modifier owns the one click; the glyph adds no pointer input of its own.
                TronIcon(
                    imageVector = imageVector,
                    contentDescription = contentDescription,
                    tint = resolvedLook.tint,
                    size = glyphSize,
                )
            }
        }
        // Returning here keeps the Tron press state and plate out of the non-Tron branch.
        return
    }
    // One source feeds both `clickable` and the press state, so the visual press follows exactly
    // the gestures that produce clicks.
    val interactionSource = remember { MutableInteractionSource() }
    // The press state exposes scale, energy and the shockwave progress for the modifiers below.
    val press = rememberTronPressState(interactionSource)
    // Consume breath from the composing console layer when present. Still callers get a still [1],
    // so the durable control primitive does not gain a hidden infinite-animation owner.
    val breathState = breath ?: LocalTronConsoleLight.current?.breath ?: rememberStillTronPulse()
    // Order matters: size, then press scale and overlays, then `clickable` with no indication so
    // the Tron visuals are the only feedback, then the test tag.
    Box(
        modifier = modifier
            .size(height)
            .tronEnergyPress(press)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .then(testTagModifier),
        contentAlignment = Alignment.Center,
    ) {
        // ONE bevel-cut plate per capsule (the chamfer PANEL LANGUAGE at button scale).
        // `active` is capsule STATE and stays static. Ambient breathing is a draw-only read.
        Box(
            Modifier
                .matchParentSize()
                .clip(TronCutShape(8.dp))
                .tronEnergyCapsulePlate(active, breathState, press.energy),
        )
        // Tint precedence: explicit `color` wins, otherwise `TronEnergyBright` when active and
        // `TronGoldBright` when idle.
        TronIcon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = color ?: if (active) TronEnergyBright else TronGoldBright,
            glowColor = energy,
            size = glyphSize,
            breath = breathState,
        )
    }
}

/** The capsule plate: bevel-cut toolbar-button chrome with a rail that brightens while active. */
private fun Modifier.tronEnergyCapsulePlate(
    active: Boolean,
    pulse: State<Float>,
    pressEnergy: Float,
): Modifier = drawWithCache {
    // The chamfer is 26% of the shorter side, at least 2px; a 90px capsule gets a 23.4px cut.
    val cut = (size.minDimension * 0.26f).coerceAtLeast(2f)
    // An octagon: starting at the top-left, each corner is cut back by `cut` along both axes,
    // going clockwise.
    val outline = Path().apply {
        moveTo(cut, 0f)
        lineTo(size.width - cut, 0f)
        lineTo(size.width, cut)
        lineTo(size.width, size.height - cut)
        lineTo(size.width - cut, size.height)
        lineTo(cut, size.height)
        lineTo(0f, size.height - cut)
        lineTo(0f, cut)
        close()
    }
    // The fill shades from the variant surface at the top to the base surface at the bottom.
    val fill = Brush.verticalGradient(listOf(TronSurfaceVariant.copy(alpha = 0.92f), TronSurface.copy(alpha = 0.97f)))
    // The sheen starts at 0.32 alpha when active and 0.18 when idle, fading to transparent
    // downward.
    val faceSheen =
        Brush.verticalGradient(listOf(TronEnergy.copy(alpha = if (active) 0.32f else 0.18f), Color.Transparent))
    // Miter joins with limit 4 keep the chamfer corners sharp instead of rounded.
    val rimStroke = Stroke(width = 1.dp.toPx(), miter = 4f, join = StrokeJoin.Miter)
    val centre = Offset(size.width / 2f, size.height / 2f)
    // A fixed low-alpha wash, cached with the geometry. Its visible strength changes only through
    // the draw-time breath alpha.
    val ambient = Brush.radialGradient(
        listOf(
            TronEnergy.copy(alpha = 0.048f),
            TronEnergy.copy(alpha = 0.0204f * 0.8f),
            Color.Transparent,
        ),
        center = centre,
        radius = (maxOf(size.width, size.height) * 0.62f).coerceAtLeast(1f),
    )
    // A brighter centred fill whose alpha is also scaled by breath at draw time.
    val press = Brush.radialGradient(
        listOf(
            TronEnergyBright.copy(alpha = 0.14f * 0.8f),
            TronEnergy.copy(alpha = 0.0588f * 0.8f),
            Color.Transparent,
        ),
        center = centre,
        radius = (minOf(size.width, size.height) * 0.6f).coerceAtLeast(1f),
    )
    // `pulse.value` is read only here, so breathing redraws the plate without recomposing the
    // capsule.
    onDrawBehind {
        // Maps pulse 0..1 to 0.72..1. A still pulse of 1 keeps the plate at full strength.
        val breath = 0.72f + 0.28f * pulse.value
        // `pressEnergy` is a plain Float captured by this modifier, so it changes only when the
        // capsule recomposes with new press state.
        val gesture = pressEnergy.coerceIn(0f, 1f)
        drawPath(outline, fill)
        drawPath(outline, faceSheen)
        drawPath(outline, ambient, alpha = breath)
        drawPath(outline, press, alpha = breath)
        // Blade rail: idle remains a warm invitation; active or gesturing remains visibly energised.
        drawPath(
            outline,
            TronEnergy.copy(alpha = ((if (active) 0.95f else 0.60f) * breath + 0.35f * gesture).coerceAtMost(1f)),
            style = rimStroke,
        )
        // The pure hot spine marks the capsule as a command without adding glyph-specific geometry.
        drawLine(
            color = TronEnergyBright.copy(alpha = ((if (active) 0.95f else 0.68f) * breath + 0.30f * gesture).coerceAtMost(1f)),
            start = Offset(1.5.dp.toPx(), cut),
            end = Offset(1.5.dp.toPx(), size.height - cut),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}
