package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronMagenta
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.WhoCallerThemeStyle
import kotlin.math.min

/**
 * Period in milliseconds handed to rememberTronBreathState; the breath value it yields drives
 * pulse, which scales only the rim alpha in tronHolographicPlate.
 */
private const val HOLOGRAM_BREATH_MILLIS = 3600

/**
 * Alpha of the cyan copy of the mic glyph drawn behind the main glyph in Tron mode; the magenta
 * copy uses the constant below.
 */
private const val HOLOGRAM_GLYPH_FRINGE_ALPHA = 0.72f

private const val HOLOGRAM_GLYPH_FRINGE_ALPHA_MAGENTA = 0.62f

/**
 * Alphas of the cyan and magenta fringe outlines of the plate, set a little lower than the glyph
 * fringes.
 */
private const val HOLOGRAM_PLATE_FRINGE_ALPHA = 0.52f

private const val HOLOGRAM_PLATE_FRINGE_ALPHA_MAGENTA = 0.44f

/**
 * Period in milliseconds handed to rememberTronSweepState, whose value positions the light band
 * crossing the plate.
 */
private const val HOLOGRAM_SWEEP_MILLIS = 3600

/**
 * Fraction of the glyph size used as the horizontal fringe shift, e.g. an active Tron glyph of
 * 44dp gives 44 × 0.045 = 1.98dp to each side.
 */
private const val MIC_FRINGE_OFFSET = 0.045f

/**
 * Accessibility label announced by screen readers.
 */
const val VENOM_FLOATING_ICON_DESCRIPTION = "Venom AI"

/** `testTag` for UI verification of the floating Venom icon. */
const val VENOM_FLOATING_ICON_TAG = "venom_floating_icon"

/** Default glyph/target diameter; pass [size] to override per surface. */
val VENOM_FLOATING_ICON_SIZE = 52.dp

/**
 * Floor for the host size, so a caller passing 40dp still gets a 48dp box.
 */
private val VENOM_FLOATING_ICON_MIN_SIZE = 48.dp

/** Canonical launcher mic — visual glyph; semantics live on the host. */
val VENOM_FLOATING_MIC_ICON = Icons.Default.Mic

/** Default microphone glyph size (Material). */
val VENOM_FLOATING_MIC_GLYPH_SIZE = 30.dp

/** Tron microphone glyph size. */
val VENOM_FLOATING_MIC_GLYPH_SIZE_TRON = 40.dp

/**
 * Corner cut of the plate's octagon; tronHolographicPlate clamps it to half the plate's shorter
 * side.
 */
private val HOLOGRAM_CHAMFER = 12.dp

/**
 * Inset of the plate from the box edge, leaving room for the rim stroke and the fringe outlines
 * shifted sideways.
 */
private val HOLOGRAM_PLATE_INSET = 2.5.dp

/** RGB fringe separation for overlay plate (structural). */
private val HOLOGRAM_PLATE_FRINGE_OFFSET = 1.1.dp

/**
 * Vertical distance between scanlines inside the plate.
 */
private val HOLOGRAM_SCAN_SPACING = 3.dp

/**
 * Width of the sweep gradient; it also sets how far off the plate the band starts and ends.
 */
private val HOLOGRAM_SWEEP_BAND = 16.dp

/**
 * Launcher / entry microphone icon floating over content.
 *
 * Tron uses a one-surface holographic overlay plate — chamfered glass with scanlines,
 * directional sweep, RGB fringing, and an energy rim. Other themes use a Material circular surface.
 */
@Composable
fun VenomFloatingIcon(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    active: Boolean = false,
    size: Dp = VENOM_FLOATING_ICON_SIZE,
) {
    // The same interaction source goes to clickable below, so the press state is read from the
    // interactions clickable emits.
    val interaction = remember { MutableInteractionSource() }
    val energy = rememberTronPressState(interaction)
    val tron = WhoCallerThemeStyle.isTron()
    val material = MaterialTheme.colorScheme
    // Size is raised to the minimum before the tag and semantics are applied, so every layer
    // shares the clamped box.
    var base = modifier.size(size.coerceAtLeast(VENOM_FLOATING_ICON_MIN_SIZE))
    base = base.testTag(VENOM_FLOATING_ICON_TAG)
    // The label is attached whether or not onClick is given.
    val labeled = base.semantics {
        contentDescription = VENOM_FLOATING_ICON_DESCRIPTION
    }
    // With no onClick, neither the press modifier nor clickable is added, so the icon has no
    // button role and no press response.
    val clickable = if (onClick != null) {
        labeled
            .tronEnergyPress(energy)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
    } else {
        labeled
    }
    Box(
        modifier = clickable,
        contentAlignment = Alignment.Center,
    ) {
        // Later children draw above earlier ones, so the plate is painted first and the glowing
        // glyph sits on top.
        if (tron) {
            HolographicPlate(active)
            // The glow box fills the host so the glow is laid out over the whole plate, not just
            // the glyph; active raises the glow strength from 0.58 to 0.88.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .tronEnergyGlow(
                        TronEnergy,
                        if (active) 0.88f else 0.58f,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                MicrophoneGlyph(active = active, tint = TronHotWhite, tron = true)
            }
        } else {
            // The empty Surface is only the circular background and border; the glyph is a sibling
            // centred over it.
            Surface(
                modifier = Modifier.matchParentSize(),
                shape = CircleShape,
                color = material.primaryContainer,
                border = BorderStroke(
                    width = 1.dp,
                    color = material.primary.copy(alpha = 0.5f),
                ),
            ) {}
            MicrophoneGlyph(active = active, tint = material.primary, tron = false)
        }
    }
}

@Composable
private fun HolographicPlate(active: Boolean) {
    // Both states are passed down as State objects and read only inside the draw block.
    val sweep = rememberTronSweepState(HOLOGRAM_SWEEP_MILLIS)
    val breath = rememberTronBreathState(HOLOGRAM_BREATH_MILLIS)
    // Intensity scales the glow, sweep, scanline and rim alphas, dropping them to 74% when
    // inactive.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .tronHolographicPlate(
                chamfer = HOLOGRAM_CHAMFER,
                sweep = sweep,
                breath = breath,
                intensity = if (active) 1f else 0.74f,
            ),
    )
}

/**
 * Path, brushes and strokes are built in the cache block, which reruns on size changes; the sweep
 * and breath values are read only in onDrawBehind, so animation frames redraw without rebuilding
 * them.
 */
private fun Modifier.tronHolographicPlate(
    chamfer: Dp,
    sweep: State<Float>,
    breath: State<Float>,
    intensity: Float,
) = drawWithCache {
    val w = size.width
    val h = size.height
    val inset = HOLOGRAM_PLATE_INSET.toPx()
    val left = inset
    val top = inset
    val right = w - inset
    val bottom = h - inset
    val plateW = right - left
    val plateH = bottom - top
    // For the default 52dp box the plate is 47dp wide, so the 12dp chamfer stays below the 23.5dp
    // limit; on a tiny plate the cuts would meet at the midpoints.
    val cut = min(chamfer.toPx(), min(plateW, plateH) / 2f)
    // An octagon traced clockwise from the top edge, cutting each corner by the same amount on
    // both sides.
    val shape = Path().apply {
        moveTo(left + cut, top)
        lineTo(right - cut, top)
        lineTo(right, top + cut)
        lineTo(right, bottom - cut)
        lineTo(right - cut, bottom)
        lineTo(left + cut, bottom)
        lineTo(left, bottom - cut)
        lineTo(left, top + cut)
        close()
    }
    val glassBody = Brush.verticalGradient(
        colors = listOf(
            TronSurfaceVariant.copy(alpha = 0.58f),
            TronSurface.copy(alpha = 0.74f),
        ),
        startY = top,
        endY = bottom,
    )
    val innerGlow = Brush.verticalGradient(
        colors = listOf(
            TronEnergy.copy(alpha = 0.16f * intensity),
            Color.Transparent,
        ),
        startY = top,
        endY = bottom,
    )
    val sweepBand = HOLOGRAM_SWEEP_BAND.toPx()
    // The gradient is laid out from x = 0 to the band width and moved into place by translate at
    // draw time, so it needs no rebuild per frame.
    val sweepGradient = Brush.horizontalGradient(
        colors = listOf(
            Color.Transparent,
            TronEnergy.copy(alpha = 0.10f * intensity),
            TronEnergyBright.copy(alpha = 0.16f * intensity),
            TronEnergy.copy(alpha = 0.10f * intensity),
            Color.Transparent,
        ),
        startX = 0f,
        endX = sweepBand,
    )
    val scanStep = HOLOGRAM_SCAN_SPACING.toPx()
    val border = Stroke(
        width = 1.dp.toPx(),
        miter = 4f,
        join = StrokeJoin.Miter,
    )
    val fringeBorder = Stroke(
        width = 1.dp.toPx(),
        miter = 4f,
        join = StrokeJoin.Miter,
    )
    val fringeX = HOLOGRAM_PLATE_FRINGE_OFFSET.toPx()

    onDrawBehind {
        // A breath value of 0 gives a pulse of 0.74 and a value of 1 gives 1.0.
        val pulse = 0.74f + 0.26f * breath.value
        val sweepFraction = sweep.value

        drawPath(path = shape, brush = glassBody)
        drawPath(path = shape, brush = innerGlow)

        // Clipping keeps scanlines and the moving band inside the octagon.
        clipPath(shape) {
            // Lines start one step below the top and stop before the bottom; a 47dp plate with 3dp
            // spacing gets lines at 3, 6 … 45dp, which is 15 lines.
            var y = top + scanStep
            while (y < bottom) {
                drawLine(
                    color = TronEnergy.copy(alpha = 0.08f * intensity),
                    start = Offset(left, y),
                    end = Offset(right, y),
                    strokeWidth = 1f,
                )
                y += scanStep
            }

            // With the default size, a sweep of 0 puts the band's left edge at −21.5dp and a sweep
            // of 1 puts it at 57.5dp, so the band begins and ends fully outside the plate and
            // never pops in.
            val sweepX = left - sweepBand + sweepFraction * (plateW + sweepBand * 2f) - sweepBand / 2f
            translate(left = sweepX) {
                // The rect spans the full box height and the clip trims it to the plate.
                drawRect(
                    brush = sweepGradient,
                    topLeft = Offset.Zero,
                    size = Size(sweepBand, h),
                )
            }
        }

        // The fringe outlines are drawn after the clip block has ended, so they can spill a little
        // past the plate; cyan is shifted left, magenta right, and the main rim is drawn over
        // both.
        translate(left = -fringeX, top = 0f) {
            drawPath(
                path = shape,
                color = TronCyan.copy(alpha = HOLOGRAM_PLATE_FRINGE_ALPHA),
                style = fringeBorder,
            )
        }
        translate(left = fringeX, top = 0f) {
            drawPath(
                path = shape,
                color = TronMagenta.copy(alpha = HOLOGRAM_PLATE_FRINGE_ALPHA_MAGENTA),
                style = fringeBorder,
            )
        }

        // Active at full pulse gives 0.58 alpha; inactive gives 0.43 at full pulse and about 0.32
        // at the lowest.
        drawPath(
            path = shape,
            color = TronEnergy.copy(alpha = (0.58f * intensity) * pulse),
            style = border,
        )
    }
}

@Composable
private fun MicrophoneGlyph(
    active: Boolean,
    tint: Color,
    tron: Boolean,
) {
    // Active adds 4dp, so a Tron glyph grows from 40 to 44dp and a Material glyph from 30 to 34dp.
    val base = if (tron) VENOM_FLOATING_MIC_GLYPH_SIZE_TRON else VENOM_FLOATING_MIC_GLYPH_SIZE
    val glyphSize = if (active) base + 4.dp else base
    val fringeOffset = glyphSize.times(MIC_FRINGE_OFFSET)

    Box(
        modifier = Modifier.size(glyphSize),
        contentAlignment = Alignment.Center,
    ) {
        // The fringe copies come first so the tinted main glyph covers their centre and only the
        // shifted edges show.
        if (tron) {
            TronIcon(
                imageVector = VENOM_FLOATING_MIC_ICON,
                contentDescription = null,
                modifier = Modifier.offset(x = -fringeOffset),
                tint = TronCyan.copy(alpha = HOLOGRAM_GLYPH_FRINGE_ALPHA),
                size = glyphSize,
                radiant = false,
            )
            TronIcon(
                imageVector = VENOM_FLOATING_MIC_ICON,
                contentDescription = null,
                modifier = Modifier.offset(x = fringeOffset),
                tint = TronMagenta.copy(alpha = HOLOGRAM_GLYPH_FRINGE_ALPHA_MAGENTA),
                size = glyphSize,
                radiant = false,
            )
        }
        // The description is null because the label lives in the host's semantics, which keeps the
        // glyph from being announced twice.
        TronIcon(
            imageVector = VENOM_FLOATING_MIC_ICON,
            contentDescription = null,
            tint = tint,
            size = glyphSize,
        )
    }
}
