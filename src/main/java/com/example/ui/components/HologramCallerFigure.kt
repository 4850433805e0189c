/*
 * Draws the caller's face in a box of size faceSize that carries an accessibility label. Off the
 * Tron theme it shows a plain face; on Tron it shows an animated console head over a pulsing cyan
 * glow. The sweep and pulse states are created on every call, before the theme branch, and are
 * used only by the Tron branch. The constants set animation periods, glow strength and head crop
 * fractions that other console-head code reads through their internal visibility.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronCyan
import com.example.util.ProfilePhotoHologramRules

private val HOLOGRAM_FLOAT = 3.5.dp
internal const val HOLOGRAM_SWEEP_PERIOD_MS = 3200
internal const val HOLOGRAM_PULSE_PERIOD_MS = 2400
private const val TRON_SHARED_GLOW_REACH = 0.92f
private const val HOLOGRAM_HALO_INTENSITY = 0.55f
private const val HOLOGRAM_HALO_REACH = 0.72f

private const val CAPTION_HAIRLINE_DP = 1f
private const val CAPTION_HAIRLINE_GAP_DP = 10f
private const val CAPTION_NAME_NUMBER_GAP_DP = 4f
private const val CAPTION_LABEL_GAP_DP = 10f
private const val CAPTION_SIDE_PADDING_DP = 16f
private const val CAPTION_VERTICAL_PADDING_DP = 10f

private val BAND_SCRIM_DARK = Color(0xFF01060D)

/** Shared Tron console head crop and layout fractions. */
internal const val CONSOLE_HEAD_CROP_LEFT = 0.22f
internal const val CONSOLE_HEAD_CROP_RIGHT = 0.78f
internal const val CONSOLE_HEAD_CROP_TOP = 0.05f
internal const val CONSOLE_HEAD_CROP_BOTTOM = 0.85f
internal const val CONSOLE_HEAD_EYES = 0.412f
internal const val CONSOLE_HEAD_HEIGHT = 0.74f
/**
 * One full turn in radians, computed in Double and then stored as a Float constant.
 */
internal const val HOLOGRAM_TWO_PI = (2.0 * Math.PI).toFloat()
internal const val HOLOGRAM_STILL_SWEEP = 0.38f
internal const val HOLOGRAM_STILL_PULSE = 0.62f

/**
 * Caller face: the plain face outside Tron, a glowing pulsing console head on Tron.
 */
@Composable
fun HologramCallerFigure(
    bitmap: ImageBitmap?,
    displayName: String,
    modifier: Modifier = Modifier,
    faceSize: Dp = 148.dp,
    eyesOpen: Boolean = true,
    headVariant: Int = 0,
    testTag: String? = null
) {
    val useTron = WhoCallerThemeStyle.isTron()
    val name = displayName.trim()
    // The name is trimmed first, so an empty or whitespace-only name gets the label without a
    // name.
    val accessibilityLabel = if (name.isNotBlank()) "The caller's face, $name" else "The caller's face"
    val sweep = rememberTronSweepState(periodMs = HOLOGRAM_SWEEP_PERIOD_MS)
    val pulse = rememberTronPulseState(periodMs = HOLOGRAM_PULSE_PERIOD_MS)
    // The size is applied after the caller's modifier, and the test tag is added only when one is
    // given, so both the tag and the label land on the faceSize box.
    val base = modifier
        .size(faceSize)
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    Box(
        modifier = base.semantics { contentDescription = accessibilityLabel },
        contentAlignment = Alignment.Center
    ) {
        if (!useTron) {
            HologramPlainCallerFace(
                bitmap,
                displayName,
                faceSize,
                null,
                ProfilePhotoHologramRules.avatarKind(false, bitmap != null)
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.55f + pulse.value * 0.45f }
                    .tronEnergyGlow(tronCyan, HOLOGRAM_HALO_INTENSITY)
            )
            // The head is declared after the glow box, so the Box draws it on top of the glow.
            HologramConsoleHead(
                eyesOpen = eyesOpen,
                headVariant = headVariant,
                sweep = sweep,
                pulse = pulse
            )
        }
    }
}
