package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronTextSecondary
import com.example.util.PhoneNumberNormalizer
import com.example.util.UnknownCallerNamePool
import com.example.util.isPlaceholderCallerName
import kotlin.math.min

/** Fills the pill, then layers two glow strokes whose alpha follows [glowAlpha]. */
private fun DrawScope.drawNeonActionPill(
    path: Path,
    color: Color,
    glowColor: Color,
    glowAlpha: Float,
    outerGlow: Stroke,
    innerGlow: Stroke,
) {
    drawPath(path = path, color = color)
    // With glowAlpha running 0 to 1, the outer halo's alpha runs 0.1 to 0.4 and the inner stroke's
    // runs 0.45 to 1.0, so the edge never fully vanishes.
    drawPath(path = path, color = glowColor, alpha = 0.3f * glowAlpha + 0.1f, style = outerGlow)
    drawPath(path = path, color = glowColor, alpha = 0.55f * glowAlpha + 0.45f, style = innerGlow)
}

@Composable
fun TronHudCaption(text: String, modifier: Modifier = Modifier, color: Color = tronTextSecondary) {
    // The passed color overrides any color in the hudCaption style.
    Text(text, modifier, color, style = TronType.hudCaption)
}

@Composable
private fun TronCallRadarRing(
    modifier: Modifier = Modifier,
    color: Color = tronRed,
    ringSize: Dp = 64.dp,
) {
    // The first value is used as the sweep rotation in degrees, and the second as a 0.35 to 1
    // multiplier on wedge alpha that reverses each cycle.
    val radarSpin by rememberTronFloat(
        durationMs = 3200,
        to = 360f,
        label = "tronCallRadarAngle",
    )
    val radarBreath by rememberTronFloat(
        durationMs = 1600,
        from = 0.35f,
        to = 1f,
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing,
        label = "tronCallRadarBreath",
    )
    // All ring strokes are 1dp converted to pixels, and the sweep line is 1.5 times that.
    val strokePx = with(LocalDensity.current) { 1.dp.toPx() }
    val outerStroke = Stroke(width = strokePx)
    val middleStroke = Stroke(width = strokePx)
    val innerStroke = Stroke(width = strokePx)
    val sweepStroke = Stroke(width = strokePx * 1.5f, cap = StrokeCap.Round)
    Canvas(modifier.testTag("call_action_radar")) {
        // The clamp keeps the outer ring inside the canvas. At density 2, 64dp is 128px, but on a
        // 200x100 canvas the cap is 50, so ringPx is 50.
        val ringPx = ringSize.toPx().coerceAtMost(min(size.width, size.height) / 2f)
        val sweep = ringPx
        val center = Offset(size.width / 2f, size.height / 2f)
        drawCircle(color.copy(alpha = 0.28f), ringPx, center, style = outerStroke)
        // The inner rings are drawn at 64% and 32% of the outer radius.
        drawCircle(color.copy(alpha = 0.4f), ringPx * 0.64f, center, style = middleStroke)
        drawCircle(color.copy(alpha = 0.3f), ringPx * 0.32f, center, style = innerStroke)
        withTransform({ rotate(radarSpin, pivot = center) }) {
            // Wedge alpha ranges from 0.35*0.55 (about 0.19) to 0.55 as radarBreath pulses.
            val sweepAlpha = radarBreath * 0.55f
            // The wedge spans from -42 to 0 degrees, so it trails the line drawn at 0 degrees.
            // Both rotate together around the center.
            drawArc(
                color = color,
                startAngle = -42f,
                sweepAngle = 42f,
                useCenter = true,
                topLeft = Offset(center.x - sweep, center.y - sweep),
                size = Size(sweep * 2f, sweep * 2f),
                alpha = sweepAlpha,
            )
            drawLine(
                color = color,
                start = center,
                end = Offset(center.x + sweep, center.y),
                strokeWidth = sweepStroke.width,
                cap = StrokeCap.Round,
                alpha = 0.9f,
            )
        }
    }
}

/** Whether [displayName] is a real caller name rather than a generic label or the number itself. */
fun isKnownCallerName(displayName: String, phoneNumber: String? = null): Boolean {
    // Generic labels are matched after trimming and without regard to case, so " unknown caller "
    // is rejected.
    val name = displayName.trim()
    if (name.isEmpty()) return false
    if (name.equals("Unknown", ignoreCase = true)) return false
    if (name.equals("Unknown Caller", ignoreCase = true)) return false
    if (name.equals("Unknown Number", ignoreCase = true)) return false
    if (name.equals("Private Number", ignoreCase = true)) return false
    if (name.equals("Unlisted Number", ignoreCase = true)) return false
    // Rejects names with no letters, such as a bare "+1 555-0100".
    if (name.none { it.isLetter() }) return false
    // With no number to compare, any lettered non-generic name counts as known.
    if (phoneNumber.isNullOrBlank()) return true
    return !PhoneNumberNormalizer.isSameNumber(name, phoneNumber)
}

/**
 * Maps a caller's display name to the console label, substituting a stand-in name from
 * [UnknownCallerNamePool] when no real name is known.
 */
fun resolveConsoleCallerName(
    displayName: String,
    phoneNumber: String,
    isSpam: Boolean = false,
): TronConsoleCallerName {
    val trimmedDisplay = displayName.trim()
    val trimmedPhone = phoneNumber.trim()
    // An empty phone number gets no pooled name, which makes isPlaceholder false.
    val placeholderName = if (trimmedPhone.isEmpty()) "" else UnknownCallerNamePool.nameFor(trimmedPhone)
    // True only when the shown name is exactly the pool's name for this number.
    val isPlaceholder = placeholderName.isNotEmpty() &&
        UnknownCallerNamePool.isPlaceholderName(trimmedDisplay) &&
        trimmedDisplay == placeholderName

    // A real name keeps the caller's original, untrimmed displayName as its label.
    if (isKnownCallerName(trimmedDisplay, trimmedPhone) && !isPlaceholderCallerName(trimmedDisplay) && !isPlaceholder) {
        return TronConsoleCallerName(
            label = displayName,
            isStandIn = false,
            useSpamPalette = !isSpam,
        )
    }
    // Without a number there is nothing to key the pool on, so the label is the original
    // displayName.
    if (trimmedPhone.isEmpty()) {
        return TronConsoleCallerName(label = displayName, isStandIn = false, useSpamPalette = false)
    }
    // When isPlaceholder holds, trimmedDisplay equals placeholderName, so both branches yield the
    // pooled name.
    val resolved = if (isPlaceholder) trimmedDisplay else placeholderName
    return TronConsoleCallerName(
        label = resolved,
        isStandIn = UnknownCallerNamePool.isPlaceholderName(resolved),
        useSpamPalette = false,
    )
}

fun standInCallerDescription(name: String, isStandIn: Boolean): String? {
    if (!isStandIn) return null
        return "$name - Random or Inaccurate Name"
}

@Composable
fun CallerNameAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    // Adds a test tag on top of the caller's modifier before delegating to PremiumAvatar.
    PremiumAvatar(
        name = name,
        size = size,
        modifier = modifier.testTag("call_log_name_avatar"),
    )
}
