/*
 * Draws a neon call-screen button with cut corners, plus public test-tag strings for call screens.
 * A path helper traces a rectangle with its four corners cut off. The composable builds that
 * outline once per drawing-cache rebuild and strokes it in layered passes behind a label and an
 * optional icon. An interaction source shared between the press state and the click handler sets
 * the brightness, and the active flag adds a faint fill.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import kotlin.math.min

/**
 * These tag strings are public so screens and UI tests can match the exact value; changing one
 * breaks any lookup that uses the old string.
 */
const val CALL_LOG_NAME_AVATAR_TAG = "call_log_name_avatar"

const val CALL_LOG_HOLOGRAPHIC_FACE_TAG = "call_log_holographic_face"
const val CALL_SCREEN_HOLOGRAM_TAG = "caller_hologram"

const val STAND_IN_NAME_WARNING = "Random or Inaccurate Name"

const val CALL_ACTION_BUTTON_TAG = "call_action_button"

const val CALL_ACTION_RADAR_TAG = "call_action_radar"

private const val CALL_NUMBER_ADVANCE = 0.74f

private val SECURE_LINK_BAND_ALLOWANCE = 120.dp
private val MINIMUM_SECURE_LINK_ROOM = 220.dp
private val MAXIMUM_SECURE_LINK_ROOM = 420.dp

/**
 * This returns a new Path each time, but it is only called inside drawWithCache, so the outline is
 * rebuilt when the size changes rather than on every frame.
 */
private fun tronCallCutPath(size: Size, cut: Float): Path = Path().also { path ->
    tronCallCutPathInto(path, size, cut)
}

// Rebuilds [path] as a rectangle of [size] with each corner cut off by [cut] pixels.
private fun tronCallCutPathInto(path: Path, size: Size, cut: Float) {
    // The reset is needed because a reused path would otherwise keep its old outline and gain a
    // second one.
    path.reset()
    // The outline runs clockwise from the top-left cut: for a 100×40 size with a cut of 10, the
    // top edge goes from (10,0) to (90,0), then a diagonal reaches (100,10).
    path.moveTo(cut, 0f); path.lineTo(size.width - cut, 0f); path.lineTo(size.width, cut)
    path.lineTo(size.width, size.height - cut); path.lineTo(size.width - cut, size.height)
    path.lineTo(cut, size.height); path.lineTo(0f, size.height - cut); path.lineTo(0f, cut)
    // Closing the path adds the last diagonal from (0,cut) back to (cut,0).
    path.close()
}

/**
 * Tap target with square cut-corners and a luminous edge, showing a label and an
 * optional leading icon. When [active] the shape is filled with a faint [color].
 */
@Composable
fun TronNeonActionPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color,
    active: Boolean = false,
    icon: ImageVector? = null,
    testTag: String? = null
) {
    // The same source goes to the press state and to clickable, so presses that clickable records
    // are what set state.pressed.
    val sourceKey = remember { MutableInteractionSource() }
    val state = rememberTronPressState(sourceKey)
    // This brightness factor scales every stroke alpha below.
    val lum = if (state.pressed) 1f else 0.45f
    val fill = if (active) color.copy(alpha = 0.16f) else Color.Transparent
    val tint = if (active) color else color.copy(alpha = 0.96f)

    Box(
        modifier = modifier
            .tronEnergyPress(state)
            .defaultMinSize(48.dp, 48.dp)
            .drawWithCache {
                // The clamp keeps the cut at no more than half the shorter side: in a 48×16 px box
                // the cut becomes 8, so opposite diagonals meet instead of crossing.
                val cut = 10.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
                val cutRect = tronCallCutPath(size, cut)
                val bloom = Stroke(width = 6.dp.toPx())
                val core = Stroke(width = 1.dp.toPx(), miter = 4f, join = StrokeJoin.Miter)
                onDrawBehind {
                    drawPath(cutRect, color = fill)
                    // The bloom uses three wide passes with falling alpha: at rest they are 0.027,
                    // 0.0135 and 0.009, and when pressed they are 0.06, 0.03 and 0.02.
                    repeat(3) { i ->
                        val a = lum * (0.06f / (i + 1))
                        if (a > 0.001f) drawPath(cutRect, color.copy(alpha = a), style = bloom)
                    }
                    drawPath(cutRect, color = color.copy(alpha = lum), style = core)
                    // A white copy of the thin core stroke, drawn at 35% of the brightness,
                    // lightens the colored edge.
                    drawPath(cutRect, color = Color.White.copy(alpha = lum * 0.35f), style = core)
                }
            }
            .clickable(
                interactionSource = sourceKey,
                indication = null,
                onClick = onClick
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                TronIcon(glyph = icon, contentDescription = null, modifier = Modifier.size(15.dp), color = tint)
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = tint, style = TronType.hudLabel)
        }
    }
}
