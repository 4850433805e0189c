/*
 * Draws a themed glyph, plus an icon button built around it. Under the TRON theme the glyph sits
 * in a centred box over an optional oversized radiance layer and an optional chamfered outline
 * plate; otherwise a plain Icon is shown. A pulse State is chosen during composition and drives
 * the radiance layer's alpha. That layer's fill is either a single energy glow or a bloom stack
 * over the supplied pairs. TronIconButton wraps TronIcon in an IconButton whose interaction source
 * also feeds a press-reactive frame.
 */
package com.example.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright

/**
 * A standalone console glyph. Under the TRON palette the glyph is drawn in [tint]
 * inside a centred box, optionally over a pulsing radiance layer and a chamfered
 * plate; under every other theme it degrades to a plain [Icon] tinted with [tint].
 *
 * [radiant] layers the ambient [tronEnergyGlow] bloom under the glyph. Pass
 * [energyPairs] (with [radiant] = true) to swap the flat bloom for the radiant
 * bloom stack.
 */
@Composable
fun TronIcon(
    imageVector: ImageVector? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = TronGold,
    glowColor: Color = TronEnergy,
    size: Dp = 22.dp,
    showPlate: Boolean = false,
    radiant: Boolean = true,
    energyPairs: List<TronEnergyPair> = emptyList(),
    /**
     * Drives the radiance. When null, the breath of the ambient
     * [LocalTronConsoleLight] is used, falling back to [rememberStillTronPulse].
     */
    breath: State<Float>? = null,
    /** The glyph, for callers that name it `icon` or `vector` instead of [imageVector]. */
    icon: ImageVector? = null,
    vector: ImageVector? = null,
) {
    val glyph = requireNotNull(imageVector ?: icon ?: vector) { "TronIcon needs a glyph" }
    val color = tint
    // The theme check runs on every composition; in the fallback branch radiant, showPlate,
    // glowColor, energyPairs and breath have no effect.
    if (!WhoCallerThemeStyle.isTron()) {
        Icon(glyph, contentDescription, modifier.size(size), color)
        return
    }
    // Prefer the caller's pulse, then the ambient console light, then a still pulse.
    val pulse: State<Float> =
        breath ?: LocalTronConsoleLight.current?.breath ?: rememberStillTronPulse()
    // Children are drawn in declaration order, so the radiance sits at the back, the plate in the
    // middle and the glyph on top.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The layer block reads pulse.value when the layer is updated, so pulse changes alter
        // alpha without recomposing; remember keys the block to the State object itself. Example:
        // a pulse of 0.5 gives 0.5 × 0.34 + 0.66 = 0.83.
        if (radiant) {
            // The radiance extends past the glyph's box; its alpha follows the
            // pulse across 0.66..1.0.
            val radiance: GraphicsLayerScope.() -> Unit = remember(pulse) {
                { alpha = pulse.value * (1f - RADIANCE_FLOOR) + RADIANCE_FLOOR }
            }
            val bloom =
                if (energyPairs.isEmpty()) {
                    Modifier.tronEnergyGlow(glowColor)
                } else {
                    Modifier.tronRadiantBloomStack(breath = pulse, energies = energyPairs)
                }
            // requiredSize lets this layer exceed the parent box's constraint, and it is centred
            // over the box; at the 22.dp default it measures 39.6.dp.
            Box(
                Modifier
                    .requiredSize(size * RADIANCE_SPAN)
                    .graphicsLayer(radiance)
                    .testTag(TRON_ICON_RADIANCE_TAG)
                    .then(bloom),
            )
        }
        if (showPlate) {
            // A chamfered outline plate behind the glyph.
            Box(Modifier.matchParentSize().tronIconPlate())
        }
        // The vector itself, drawn at 80% of its box.
        Icon(glyph, contentDescription, Modifier.size(size * 0.8f), color)
    }
}

/**
 * drawWithCache builds the path and stroke once and reuses them across draws until the drawing
 * size changes.
 */
private fun Modifier.tronIconPlate(): Modifier =
    this.drawWithCache {
        // The chamfer is 26% of the shorter side but at least 2 px, so a 44 px square gets 11.44
        // px corner cuts.
        val chamfer = (size.minDimension * 0.26f).coerceAtLeast(2f)
        val plate = Path().apply {
            // Each corner is cut diagonally, so the path traces an octagon clockwise starting on
            // the top edge.
            moveTo(chamfer, 0f)
            lineTo(size.width - chamfer, 0f)
            lineTo(size.width, chamfer)
            lineTo(size.width, size.height - chamfer)
            lineTo(size.width - chamfer, size.height)
            lineTo(chamfer, size.height)
            lineTo(0f, size.height - chamfer)
            lineTo(0f, chamfer)
            close()
        }
        val hairline = Stroke(
            width = 1.0f.dp.toPx(),
            miter = 4f,
            join = StrokeJoin.Miter,
        )
        onDrawBehind {
            // Hairline gold outline plus an indicator notch inset along the left edge.
            drawPath(plate, TronGoldBright.copy(alpha = 0.55f), style = hairline)
            // The notch runs 1.5.dp in from the left edge between the two left chamfers, keeping
            // it on the straight part of the outline.
            drawLine(
                TronEnergy.copy(alpha = 0.8f),
                Offset(1.5f.dp.toPx(), chamfer),
                Offset(1.5f.dp.toPx(), size.height - chamfer),
                strokeWidth = 2.0f.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }

/**
 * An icon button whose glyph is a [TronIcon] inside a press-reactive energy frame.
 * Outside the TRON theme the button renders as an [IconButton] with a plain icon.
 */
@Composable
fun TronIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector? = null,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = TronGold,
    glowColor: Color = TronEnergy,
    size: Dp = 20.dp,
    breath: State<Float>? = null,
    /** The glyph and its description, for callers that name them `icon` and `description`. */
    icon: ImageVector? = null,
    description: String? = null,
) {
    val glyph = requireNotNull(imageVector ?: icon) { "TronIconButton needs a glyph" }
    val label = contentDescription ?: description
    val color = tint
    if (!WhoCallerThemeStyle.isTron()) {
        IconButton(
            onClick = onClick,
            modifier = modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
        ) {
            Icon(glyph, label, Modifier.size(size), color)
        }
        return
    }
    // One interaction source is shared by the IconButton and the press state, so presses on the
    // 48.dp touch target drive the frame.
    val interaction = remember { MutableInteractionSource() }
    val press = rememberTronPressState(interaction)
    IconButton(
        onClick = onClick,
        modifier = modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
        interactionSource = interaction,
    ) {
        // The press frame is 1.9 times the glyph size.
        Box(
            modifier = Modifier.size(size * 1.9f).tronEnergyPress(press),
            contentAlignment = Alignment.Center,
        ) {
            // The inner TronIcon keeps its defaults, so it is radiant with the flat glow and has
            // no plate; at 20.dp the frame measures 38.dp inside the 48.dp minimum.
            TronIcon(
                imageVector = glyph,
                contentDescription = label,
                tint = color,
                glowColor = glowColor,
                size = size,
                breath = breath,
            )
        }
    }
}

/**
 * This is the lower bound for the radiance alpha; the pulse only scales the remaining 0.34.
 */
private const val RADIANCE_FLOOR = 0.66f
/**
 * This sets the radiance layer's size as a multiple of the glyph box.
 */
private const val RADIANCE_SPAN = 1.80f

/** Test tag on the radiance layer behind a [TronIcon]. */
const val TRON_ICON_RADIANCE_TAG = "tron_icon_radiance"
