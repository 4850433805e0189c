/*
 * Draws a neon call-screen button with cut corners, plus public test-tag strings for call screens.
 * A path helper traces a rectangle with its four corners cut off. The composable builds that
 * outline once per drawing-cache rebuild and strokes it in layered passes behind a label and an
 * optional icon. An interaction source shared between the press state and the click handler sets
 * the brightness, and the active flag adds a faint fill.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallType
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import com.example.util.ProfilePhotoHelper
import com.example.util.UnknownCallerNamePool
import com.example.util.isPlaceholderCallerName
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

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
internal fun tronCallCutPath(size: Size, cut: Float): Path = Path().also { path ->
    tronCallCutPathInto(path, size, cut)
}

// Rebuilds [path] as a rectangle of [size] with each corner cut off by [cut] pixels.
internal fun tronCallCutPathInto(path: Path, size: Size, cut: Float) {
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
                TronIcon(icon = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = tint)
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = tint, style = TronType.hudLabel)
        }
    }
}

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
fun TronHudCaption(text: String, modifier: Modifier = Modifier, color: Color = TronTextSecondary) {
    // The passed color overrides any color in the hudCaption style.
    Text(text, modifier, color, style = TronType.hudCaption)
}

@Composable
private fun TronCallRadarRing(
    modifier: Modifier = Modifier,
    color: Color = TronRed,
    ringSize: Dp = 64.dp,
) {
    // The first value is used as the sweep rotation in degrees, and the second as a 0.35 to 1
    // multiplier on wedge alpha that reverses each cycle.
    val radarSpin by rememberTronFloat(
        duration = 3200,
        targetValue = 360f,
        label = "tronCallRadarAngle",
    )
    val radarBreath by rememberTronFloat(
        duration = 1600,
        initialValue = 0.35f,
        targetValue = 1f,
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
            shownName = displayName,
            isStandIn = false,
            hasRealFace = !isSpam,
        )
    }
    // Without a number there is nothing to key the pool on, so the label is the original
    // displayName.
    if (trimmedPhone.isEmpty()) {
        return TronConsoleCallerName(shownName = displayName, isStandIn = false, hasRealFace = false)
    }
    // When isPlaceholder holds, trimmedDisplay equals placeholderName, so both branches yield the
    // pooled name.
    val resolved = if (isPlaceholder) trimmedDisplay else placeholderName
    return TronConsoleCallerName(
        shownName = resolved,
        isStandIn = UnknownCallerNamePool.isPlaceholderName(resolved),
        hasRealFace = false,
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


/*
 * Draws the call action button and supplies a radiant-plate modifier, each styled by the current
 * theme. The button reads WhoCallerThemeStyle.isTron() on each composition. In Tron mode it stacks a
 * red radar ring under a white icon and returns early; otherwise it draws a circle filled with the
 * theme's call brush. Both branches share the same test tag and click modifier, so tests find the
 * button in either style. The modifier creates two animated progress values and passes them, with
 * its styling options, to the tronRadiantPlate overload that takes progress values.
 */
@Composable
fun TronCallActionButton(
    icon: ImageVector = Icons.Default.Call,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = false,
    contentDescription: String = "Call",
    modifier: Modifier = Modifier,
) {
    // The icon is only described when the button can actually be clicked.
    val iconDescription = if (onClick != null) contentDescription else null
    // With a null onClick no clickable is attached, so taps are ignored; enabled never affects
    // clickability.
    val interactionModifier = if (onClick != null) {
        Modifier.clickable { onClick() }
    } else {
        Modifier
    }

    if (WhoCallerThemeStyle.isTron()) {
        // In Tron mode, enabled only enlarges the box from 64 to 72 dp and thickens the ring
        // stroke from 30 to 34 dp.
        val size = if (enabled) 72.dp else 64.dp
        Box(
            modifier = modifier
                .testTag("call_action_button")
                .size(size)
                .then(interactionModifier),
            contentAlignment = Alignment.Center,
        ) {
            TronCallRadarRing(
                modifier = Modifier.fillMaxSize(),
                color = TronRed,
                ringSize = if (enabled) 34.dp else 30.dp,
            )
            TronIcon(
                imageVector = icon,
                contentDescription = iconDescription,
                modifier = Modifier.size(22.dp),
                tint = TronHotWhite,
            )
        }
        // This return keeps the non-Tron circle from also being composed after the Tron layout.
        return
    }

    // The non-Tron button is always 48 dp, whatever enabled says.
    val background = WhoCallerThemeStyle.callButtonBrush()
    val contentColor = WhoCallerThemeStyle.callButtonContentColor()
    Box(
        modifier = modifier
            .testTag("call_action_button")
            .size(48.dp)
            .clip(CircleShape)
            .background(background)
            .then(interactionModifier),
        contentAlignment = Alignment.Center,
    ) {
        TronIcon(
            imageVector = icon,
            contentDescription = iconDescription,
            modifier = Modifier.size(19.dp),
            tint = contentColor,
        )
    }
}

@Composable
fun Modifier.tronRadiantPlate(
    radius: Dp = 16.dp,
    backgroundColor: Color = TronSurface,
    baseBorderColor: Color = TronGold,
    highlightBorderColor: Color = TronGoldBright,
    sweepColor: Color = TronEnergy,
    ambientEnabled: Boolean = true,
    scanSweepEnabled: Boolean = true,
    segmentedFlash: Boolean = true,
): Modifier {
    // Reverse repeat mode makes this breathing value run forward and then back within each 2200 ms
    // leg.
    val ambientProgress = rememberTronFloat(
        targetValue = 1f,
        duration = 2200,
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing,
        label = "tronRadiantPlateBreath",
    )
    // The scan uses a longer 4200 ms period and rememberTronFloat's default repeat mode.
    val scanProgress = rememberTronFloat(
        targetValue = 1f,
        duration = 4200,
        label = "tronRadiantPlateScan",
    )

    // Both animations are created even when ambient or scan effects are disabled. The arguments
    // are positional, so their order must match the overload's parameters.
    return tronRadiantPlate(
        ambientProgress,
        scanProgress,
        radius,
        backgroundColor,
        baseBorderColor,
        highlightBorderColor,
        sweepColor,
        ambientEnabled,
        scanSweepEnabled,
        segmentedFlash,
    )
}


/*
 * Renders one call-log entry as a stacked card: a caption row, optional header and full-width name
 * and number lines, an identity row ending in the call button, then the subtitle, rating, SIM
 * badge, rate button, quick-action pills, extra content and a collapsible action matrix.
 * Everything comes from parameters, and each nullable callback hides its control when null. The
 * caller name comes from resolveConsoleCallerName and the photo from ProfilePhotoHelper's cache. A
 * single pulse animation drives every name and number line. The caller owns the expansion state by
 * passing expanded and handling onExpand.
 */
/** Call card: HUD captions, caller identity, call action, rating row and optional quick actions / action matrix. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TronCallCard(
    displayName: String,
    phoneNumber: String,
    timeLabel: String,
    durationLabel: String,
    actionEnabled: Boolean,
    modifier: Modifier = Modifier,
    type: CallType? = CallType.INCOMING,
    animate: Boolean = false,
    starred: Boolean = false,
    rating: Float = 0f,
    ratingVotes: Int = 0,
    callCount: Int = 1,
    simLabel: String? = null,
    statusLabel: String? = null,
    subtitle: String? = null,
    showWaveform: Boolean = false,
    showQuickActions: Boolean = true,
    /** When false, the name/number/avatar block is omitted; rating, extras and the action matrix still show. */
    showIdentity: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
    /** When true, renders a "RATE CALLER" CTA when a rate action is supplied. */
    showRateCaller: Boolean = true,
    /** When false, hides the star rating row. */
    showRating: Boolean = true,
    /** When false, hides the collapsible ACTION MATRIX block. */
    showActionMatrix: Boolean = true,
    /** Glyph for [TronCallActionButton]. */
    callGlyph: ImageVector = Icons.Default.Call,
    onClick: (() -> Unit)? = null,
    onCall: (() -> Unit)? = null,
    onWhatsApp: (() -> Unit)? = null,
    onBusiness: (() -> Unit)? = null,
    onCopyPhone: (() -> Unit)? = null,
    onRate: (() -> Unit)? = null,
    /** Handler for the action-matrix expand row. */
    onExpand: (() -> Unit)? = null,
    expanded: Boolean = false,
    /** Shown inside the action-matrix plate when [expanded]. */
    matrixContent: (@Composable () -> Unit)? = null,
    /** Optional row below the HUD captions, above the name and number lines. */
    headerContent: (@Composable () -> Unit)? = null,
    nameText: String? = null,
    numberText: String? = null,
    /** When set and not blank, replaces the on-screen number. */
    numberOverride: String? = null,
) {
    // Only CallType.MISSED counts here, so a null type behaves like any other non-missed call.
    // This flag picks both the status caption text and its red tint.
    val isMissed = type == CallType.MISSED
    // Only a null subtitle falls back to the default, so an empty string still replaces it. For
    // example, timeLabel "10:42" and durationLabel "3m" give "10:42 - DURATION: 3m".
    val resolvedSubtitle = subtitle ?: "${timeLabel} - DURATION: ${durationLabel}"
    // A blank override such as "  " falls back to phoneNumber. This value feeds only the number
    // line in the identity row.
    val displayNumber = numberOverride?.takeIf { it.isNotBlank() } ?: phoneNumber
    // The resolution runs again only when the name, the number or the animate flag changes. Its
    // hasRealFace, shownName and isStandIn results steer the identity block below.
    val resolved = remember(displayName, phoneNumber, animate) {
        resolveConsoleCallerName(displayName, phoneNumber, animate)
    }
    val context = LocalContext.current
    // The version is used as a key for the lookup below, so when it changes on a recomposition,
    // the cached photo is fetched again for the same number.
    val photoVersion = ProfilePhotoHelper.photoUpdateVersion.longValue
    val photoBitmap = remember(context, phoneNumber, photoVersion) {
        ProfilePhotoHelper.getContactPhotoBitmapCached(context, phoneNumber)
    }
    // The conversion is cached per bitmap instance. A null bitmap stays null, so the avatar gets
    // no photo.
    val photoImage = remember(photoBitmap) { photoBitmap?.asImageBitmap() }
    // A single 2200 ms reversing 0-to-1 animation is shared by every name and number line, so they
    // breathe in step.
    val pulse = rememberTronFloat(2200, 0f, 1f, RepeatMode.Reverse, FastOutSlowInEasing, "tronCallCardBreath")
    // The caller's modifier comes first, and fillMaxWidth is added to it before the plate styling
    // wraps the chain.
    val plate = modifier.fillMaxWidth().tronRadiantPlate(radius = 16.dp)
    // The clickable modifier is added only when a handler exists, so a card without onClick gets
    // no click handling or ripple.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier

    // The click modifier sits before the padding, so the whole plate, padding included, is the tap
    // area.
    Box(plate.then(clickMod).padding(horizontal = 14.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth()) {
            // HUD captions (SECURE LINK / status).
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TronHudCaption("SECURE LINK", color = TronAmber)
                Spacer(Modifier.weight(1f))
                // A non-null statusLabel replaces the text, but the tint still follows isMissed. A
                // custom label on a missed call is therefore still red.
                TronHudCaption(
                    text = statusLabel ?: if (isMissed) "MISSED CALL" else "[ SECURE SIGNAL ]",
                    color = if (isMissed) TronRed else TronGoldBright,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The header and its 10 dp gap appear only together, so no empty gap is left when
            // there is no header.
            if (headerContent != null) {
                headerContent()
                Spacer(Modifier.height(10.dp))
            }
            // Optional full-width name and number lines.
            if (!nameText.isNullOrBlank()) {
                TronCallName(nameText, pulse, animate, Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
            }
            if (!numberText.isNullOrBlank()) {
                // The override is applied here too, so this line and the identity row show the
                // same number when an override is set.
                val hubNumber = if (numberOverride?.isNotBlank() == true) numberOverride else numberText
                TronCallNumber(hubNumber, pulse, animate, Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // When identity is hidden, the weighted spacer in the else branch takes the free
                // width, which keeps the call button on the right edge.
                if (showIdentity) {
                // Left block: name + number fill the column so the action button pins hard-right.
                Column(Modifier.weight(1f)) {
                    // With a face, the avatar and the name share one row, and the name's weight
                    // makes it take the width left after the 40 dp avatar and the 10 dp gap.
                    if (resolved.hasRealFace) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            HologramAvatar(
                                phone = phoneNumber,
                                displayName = resolved.shownName,
                                size = 40.dp,
                                shape = CircleShape,
                                bitmap = photoImage,
                                testTag = "call_log_holographic_face",
                            )
                            Spacer(Modifier.width(10.dp))
                            TronCallName(resolved.shownName, pulse, animate, Modifier.weight(1f))
                        }
                    } else {
                        // Without a face, the name is drawn alone and gets an extra description
                        // built from the shown name and the isStandIn flag.
                        TronCallName(
                            resolved.shownName,
                            pulse,
                            animate,
                            Modifier,
                            standInCallerDescription(resolved.shownName, resolved.isStandIn),
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    TronCallNumber(displayNumber, pulse, animate)
                }
                Spacer(Modifier.width(8.dp))
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // The call button is drawn whether or not identity is shown. Its enabled state
                // comes only from actionEnabled, and onCall may be null.
                TronCallActionButton(callGlyph, onCall, actionEnabled)
            }
            Spacer(Modifier.height(6.dp))
            // Subtitle line; defaults to time + duration.
            Text(resolvedSubtitle, color = TronAmberBright, style = TronType.meta)
            if (showWaveform) {
                Spacer(Modifier.height(8.dp))
                TronCallWaveform(Modifier.fillMaxWidth().height(20.dp), TronAmberBright)
            }
            if (showRating) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The filled star and bright tint mark any positive rating. Zero or a negative
                    // rating gets the outline star.
                    TronIcon(
                        imageVector = if (rating > 0f) Icons.Default.Star else Icons.Default.StarOutline,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (rating > 0f) TronAmberBright else TronTextSecondary,
                    )
                    Spacer(Modifier.width(5.dp))
                    // Locale.US keeps a dot as the decimal separator. For example, rating 4.5 with
                    // 12 votes reads "4.5 (12)", and a rating of 0 reads "NOT RATED YET".
                    Text(
                        text = if (rating > 0f) String.format(Locale.US, "%.1f", rating) + " (" + ratingVotes + ")" else "NOT RATED YET",
                        color = if (rating > 0f) TronAmberBright else TronTextSecondary,
                        style = TronType.meta,
                    )
                    // A count of 1 or less shows nothing, so "(3)" appears only for repeated
                    // calls.
                    if (callCount > 1) {
                        Spacer(Modifier.width(6.dp))
                        Text("(" + callCount + ")", color = TronTextSecondary, style = TronType.meta)
                    }
                    if (starred) {
                        Spacer(Modifier.width(6.dp))
                        Text("STARRED", color = TronAmberBright, style = TronType.hudCaption)
                    }
                }
            }
            // Any non-null label shows the badge, including an empty string.
            if (simLabel != null) {
                Spacer(Modifier.height(6.dp))
                // End arrangement: the SIM badge pins to the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) { TronCallSimBadge(simLabel) }
            }
            // The rate button needs both the flag and a handler. Its 48 dp minimum height gives it
            // a full touch target, and because it sits inside the card's clickable area, a tap
            // here goes to onRate.
            if (showRateCaller && onRate != null) {
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .clickable(onClick = onRate),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TronIcon(
                            imageVector = if (rating > 0f) Icons.Default.Star else Icons.Default.StarOutline,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = TronAmberBright,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("RATE CALLER", color = TronAmberBright, style = TronType.hudLabel)
                    }
                }
            }
            // The pill row appears only if at least one of the three handlers is set. With at most
            // three items per row, all pills share one line when the width allows and wrap
            // otherwise.
            if (showQuickActions && (onWhatsApp != null || onBusiness != null || onCopyPhone != null)) {
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = 3,
                ) {
                    if (onWhatsApp != null) {
                        TronNeonActionPill(
                            text = "WHATSAPP",
                            onClick = onWhatsApp,
                            color = TronCyan,
                            active = true,
                            icon = Icons.AutoMirrored.Filled.Message,
                        )
                    }
                    if (onBusiness != null) {
                        TronNeonActionPill(
                            text = "WA BUSINESS",
                            onClick = onBusiness,
                            color = TronAmber,
                            icon = Icons.Default.BusinessCenter,
                        )
                    }
                    if (onCopyPhone != null) {
                        TronNeonActionPill(
                            text = "COPY PHONE",
                            onClick = onCopyPhone,
                            color = TronRed,
                            icon = Icons.Default.ContentCopy,
                        )
                    }
                }
            }
            // Caller-supplied content goes after the quick actions and before the action matrix.
            if (extraContent != null) {
                Spacer(Modifier.height(8.dp))
                extraContent()
            }
            // The expand row is drawn whenever the matrix is enabled, even if onExpand is null.
            // Only the caller's expanded value opens or closes the fading body.
            if (showActionMatrix) {
                TronCallExpandRow(TronGoldBright, expanded, onExpand)
                AnimatedVisibility(
                    visible = expanded,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(
                            "ACTION MATRIX",
                            color = TronAmber,
                            style = TronType.hudCaption,
                            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                        )
                        // The inner plate uses a smaller radius and its own edge, bottom and top
                        // colours, so the matrix looks set into the outer card.
                        Box(
                            Modifier.fillMaxWidth().tronRadiantPlate(
                                highlightBorderColor = TronAmberBright,
                                baseBorderColor = TronGold,
                                backgroundColor = TronSurfaceVariant,
                                radius = 12.dp,
                            ).padding(horizontal = 10.dp, vertical = 10.dp),
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                // A null matrixContent still leaves the caption and an empty plate
                                // when expanded.
                                matrixContent?.invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}


/*
 * Shows a call number as glowing display text sized to fit its container, switching to red when
 * flashRed is set. fittedCallNumberSize picks a font size from the measured width. TronCallNumber
 * estimates how many lines the text wraps to and pads the text block vertically by that amount. It
 * then stacks a pulsing, softly blurred glow layer under a crisp top layer.
 */
private fun fittedCallNumberSize(
    number: String,
    availableWidthDp: Float,
    fontScale: Float,
    maxSize: TextUnit,
): TextUnit {
    // An empty number counts as one glyph, so the width is never divided by zero.
    val length = number.length.coerceAtLeast(1)
    // Largest size at which every glyph, taken as a fixed fraction of an em wide,
    // fits the available width; clamped between the minimum size and maxSize.
    val widthLimited = availableWidthDp / fontScale.coerceAtLeast(0.1f) / (length * FIXED_ASCII_GLYPH_WIDTH_EM)
    // Example: a width of 100 dp, a fontScale of 1 and five digits give 100 / 3.7 ≈ 27 sp, which
    // is then capped at maxSize and floored at 13 sp.
    return widthLimited.coerceAtMost(maxSize.value).coerceAtLeast(MINIMUM_DISPLAY_FONT_SIZE).sp
}

@Composable
private fun TronCallNumber(
    number: String,
    pulse: State<Float>,
    flashRed: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val baseStyle = TronType.displayNumber
    val hot = if (flashRed) TronRed else TronHotWhite
    val glow = if (flashRed) TronRed else TronAmberBright
    BoxWithConstraints(modifier) {
        val horizontalPadding = 6.dp
        val availableWidth = maxWidth - (horizontalPadding * 2)
        // The two 6 dp side paddings are subtracted first, so the fitted size leaves room for
        // them.
        val fontSize = fittedCallNumberSize(number, availableWidth.value, density.fontScale, baseStyle.fontSize)
        val style = baseStyle.copy(
            fontSize = fontSize,
            lineHeight = (fontSize.value * DISPLAY_LINE_HEIGHT_MULTIPLIER).sp,
        )

        val charsPerLine =
            (availableWidth.value / (fontSize.value * FIXED_ASCII_GLYPH_WIDTH_EM)).coerceAtLeast(1f)
        // At the 13 sp floor, 100 dp fits about 10.4 glyphs, so a 20-digit number needs ceil(1.92)
        // = 2 lines.
        val wrappedLines = ceil(number.length / charsPerLine).toInt().coerceAtLeast(1)
        // For those 2 lines the inset is 2 × 13 × 1.18 × 0.18 ≈ 5.5 dp, applied both above and
        // below.
        val verticalOverflowInset =
            (wrappedLines * fontSize.value * DISPLAY_LINE_HEIGHT_MULTIPLIER * DISPLAY_BOTTOM_OVERFLOW_MULTIPLIER).dp
        val verticalPadding = verticalOverflowInset

        // Blur radii are given in dp and converted to pixels, and each shadow style is rebuilt
        // only when style, glow or density changes.
        val soft = remember(style, glow, density) {
            style.copy(shadow = Shadow(color = glow, blurRadius = with(density) { 6.dp.toPx() }))
        }

        val crisp = remember(style, glow, density) {
            style.copy(shadow = Shadow(color = glow, blurRadius = with(density) { 3.dp.toPx() }))
        }
        Box(
            Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
            Alignment.TopStart,
        ) {
            // The glow layer's alpha runs from 0.3 at a pulse of 0 to 1.0 at a pulse of 1.
            Text(
                number,
                color = glow.copy(alpha = 0.7f),
                style = soft,
                modifier = Modifier.graphicsLayer { alpha = pulse.value * 0.7f + 0.3f },
            )
            // Declared after the glow layer, this crisp text draws on top of it.
            Text(number, color = hot, style = crisp)
        }
    }
}

// Assumed glyph width in em and the sizing factors of the call-number display.
private const val FIXED_ASCII_GLYPH_WIDTH_EM = 0.74f
/**
 * Smallest font size in sp, applied even when the number then overflows its width and wraps.
 */
private const val MINIMUM_DISPLAY_FONT_SIZE = 13f
private const val DISPLAY_LINE_HEIGHT_MULTIPLIER = 1.18f
private const val DISPLAY_BOTTOM_OVERFLOW_MULTIPLIER = 0.18f

@Composable
private fun TronCallWaveform(
    modifier: Modifier = Modifier,
    color: Color = TronAmberBright,
    barCount: Int = 26,
) {
    val t = rememberTronFloat(1500, 0f, 1f, label = "tronCallWaveformPhase")
    val glow = remember(color) { color.copy(alpha = 0.95f) }
    val ghost = remember(color) { color.copy(alpha = 0.2f) }
    // Each bar is drawn twice: a wide faint stroke under a thin bright one.
    val drawScope: DrawScope.() -> Unit = remember(t, ghost, glow, barCount) { bars@{
        // With zero width or height there is no area to draw into, so the bars are skipped.
        if (size.width <= 0f || size.height <= 0f) return@bars
        val w = size.width
        val cols = barCount.toFloat()
        val bw = w / cols
        val mid = size.height / 2f
        // Multiplying by 2π means a value of 1 gives a full sine turn.
        val phase = t.value * (2f * PI.toFloat())
        for (i in 0 until barCount) {
            val x = i.toFloat()
            // sin runs from -1 to 1, so s stays within 0 to 1; for bar 0 at phase 0, s is 0.5.
            val s = 0.5f + 0.5f * sin(((x / cols) * 5.6f + phase) * 1.7f)
            // Bars span 16% to 100% of the height, never vanishing; s of 0.5 gives 58%.
            val h = size.height * (0.16f + 0.84f * s)
            // Centres each bar in its column: width 260 with 26 bars gives bw 10, so bar 0 sits at
            // x 5.
            val cx = x * bw + bw / 2f
            // a and b sit evenly above and below the vertical middle, so bars grow outward from
            // the centre line.
            val a = mid - h / 2f
            val b = mid + h / 2f
            drawLine(
                color = ghost,
                start = Offset(cx, a),
                end = Offset(cx, b),
                strokeWidth = 7f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = glow,
                start = Offset(cx, a),
                end = Offset(cx, b),
                strokeWidth = 2.6f,
                cap = StrokeCap.Round,
            )
        }
    } }
    Canvas(modifier = modifier, onDraw = drawScope)
}

@Composable
private fun TronCallSimBadge(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .drawWithCache {
                // The corner cut is 5dp, clamped to half the shorter side so it cannot exceed
                // small badges.
                val cut = 5.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
                val path = tronCallCutPath(size, cut)
                val sw = 1.dp.toPx()
                val strokeStyle = Stroke(width = sw, miter = 4f, join = StrokeJoin.Miter)
                // The translucent fill is drawn first so the solid outline stays on top of it.
                onDrawBehind {
                    drawPath(
                        path = path,
                        color = TronAmber.copy(alpha = 0.16f),
                    )
                    drawPath(
                        path = path,
                        color = TronAmber,
                        style = strokeStyle,
                    )
                }
            }
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The label sits inside the 9dp and 4dp padding, while the cut outline covers the padded
        // area.
        Text(
            text = label,
            color = TronAmberBright,
            style = TronType.hudCaption,
        )
    }
}


/*
 * Renders a toggle row with a thin framed strip holding a chevron, above a row with a small framed
 * square and a label. It keeps no state; the caller passes expanded and must flip it in onClick.
 * The chevron, its spoken description and the label all follow that flag.
 */
/**
 * Clickable is applied whether or not onClick is null, so with a null onClick the whole column
 * still takes taps but they do nothing.
 */
@Composable
private fun TronCallExpandRow(
    color: Color,
    expanded: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A hairline-framed row that toggles the rest of the actions.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clickable { onClick?.invoke() },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .drawWithCache {
                    // The cut is capped at half the shorter side. On this 20dp-tall strip the cap
                    // is 10dp, so the 8dp cut is kept; a strip only 12dp tall would get a 6dp cut.
                    val cut = 8.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
                    val path = tronCallCutPath(size, cut)
                    val stroke = Stroke(width = 1.dp.toPx())
                    // Path and stroke are built once per size and reused on each redraw. The fill
                    // is drawn first so the frame sits on top of it.
                    onDrawBehind {
                        // Faint core glow, then the hairline frame.
                        drawPath(path, color = TronGold.copy(alpha = 0.12f))
                        drawPath(path, color = color.copy(alpha = 0.32f), style = stroke)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            val icon = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
            TronIcon(
                imageVector = icon,
                contentDescription = if (expanded) "Hide the rest of the actions" else "Show the rest of the actions",
                modifier = Modifier.size(16.dp),
                tint = color,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .drawWithCache {
                        // On this 20dp square the same cap is 10dp, so the 5dp cut is kept. Only
                        // the outline is drawn, in full color, with no fill.
                        val cut = 5.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
                        val path = tronCallCutPath(size, cut)
                        val stroke = Stroke(width = 1.dp.toPx())
                        onDrawBehind {
                            drawPath(path, color = color, style = stroke)
                        }
                    },
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The leading plus appears only while collapsed.
            Text(
                text = if (expanded) "LESS ACTION MATRIX" else "+ MORE ACTION MATRIX",
                style = TronType.hudLabel,
                color = color,
            )
        }
    }
}


/*
 * Paints an animated glowing plate behind composable content, and sizes a hologram caller figure
 * to the space it has and the screen height. tronRadiantPlate keeps one TronPlateAssets across
 * recompositions and fills it in the draw cache. It reads the breath and scan states only while
 * drawing, so the animations redraw without recomposing. drawTronPlate then paints in layers:
 * fill, brushes, halo and edge, then the rail and band clipped to the outline.
 * TronSecureLinkCallerFigure trims its text, drops the bitmap under the Tron theme, and hands a
 * clamped height to HologramBigCallerFigure.
 */



// ═════════════════════════════════════════════════════════════════════════════
//  THE RADIANT PLATE
//
//  Paints the Tron plate behind the content: the filled outline, an optional
//  accent wash, the light brushes, a breathing halo and edge, and — clipped to
//  the outline — the left rail and the moving scan band.
// ═════════════════════════════════════════════════════════════════════════════
@Composable
fun Modifier.tronRadiantPlate(
    breath: State<Float>,
    scan: State<Float>,
    inset: Dp = 16.dp,
    fill: Color = TronSurface,
    accent: Color = TronGold,
    edge: Color = TronGoldBright,
    rail: Color = TronEnergy,
    showRail: Boolean = true,
    showBand: Boolean = true,
    goldWash: Boolean = true,
    energies: List<TronEnergyPair> = emptyList(),
): Modifier {
    // The plate geometry is kept across recompositions and rebuilt inside the draw cache.
    val assets = remember { TronPlateAssets() }
    return drawWithCache {
        // The cache block runs again when the size changes, so the geometry is rebuilt on a resize
        // and not on each frame. The onDrawBehind lambda below runs on every frame.
        assets.prepare(size, inset, energies, density = this)
        onDrawBehind {
            // breath.value and scan.value are read here, in the draw phase, so a change in either
            // state only redraws the plate.
            drawTronPlate(
                assets = assets,
                breath = breath.value,
                scan = scan.value,
                fill = fill,
                accent = accent,
                edge = edge,
                rail = rail,
                showRail = showRail,
                showBand = showBand,
                goldWash = goldWash,
            )
        }
    }
}

private fun DrawScope.drawTronPlate(
    assets: TronPlateAssets,
    breath: Float,
    scan: Float,
    fill: Color,
    accent: Color,
    edge: Color,
    rail: Color,
    showRail: Boolean,
    showBand: Boolean,
    goldWash: Boolean,
) {
    val path = assets.outline

    // ── 1. FILL ── the plate surface, then the optional accent wash ──
    drawPath(path, fill)
    if (goldWash) {
        // For breath between 0 and 1, the wash alpha goes from 0.07 to 0.14.
        drawPath(path, accent.copy(alpha = 0.07f + breath * 0.07f))
    }

    // The light brushes, their alpha keyed by the breath.
    for (grad in assets.lights) {
        // For breath between 0 and 1, each brush's alpha goes from 0.55 to 1.0.
        drawPath(path, grad, alpha = 0.55f + breath * 0.45f)
    }
    // ── 2. THE EDGE ── a breathing halo, then the edge stroke ──
    drawPath(path, accent, alpha = 0.10f + breath * 0.18f, style = assets.halo)
    // The halo is painted before the edge, so the thinner edge stroke lies on top of it. For
    // breath between 0 and 1, the halo alpha goes from 0.10 to 0.28 and the edge alpha from 0.55
    // to 1.0.
    drawPath(path, edge.copy(alpha = 0.55f + breath * 0.45f), style = assets.edgeStroke)

    // ── 3. Everything below is clipped to the outline ──
    clipPath(path, ClipOp.Intersect) {
        if (showRail) {
            // The line is centred at x = railWidth and is railWidth wide, so it covers 0.5 to 1.5
            // railWidths from the left. It runs from corner down to height minus corner, and the
            // clip trims anything outside the outline.
            drawLine(
                color = rail.copy(alpha = 0.55f + breath * 0.45f),
                start = Offset(assets.railWidth, assets.corner),
                end = Offset(assets.railWidth, size.height - assets.corner),
                strokeWidth = assets.railWidth,
                cap = StrokeCap.Round,
            )
            // the left wash beside the rail
            drawRect(brush = assets.leftWash)
        }
        // ── 4. THE SCAN BAND ── moves down the plate as scan goes from 0 to 1,
        //        a faint body with a bright line along its lower edge.
        if (showBand) {
            val band = assets.bandHeight
            // The name says center, but the value is the band's top. At scan 0 it is -band, so the
            // band sits fully above the plate; at scan 1 it is height, fully below. Example: with
            // height 300 and band 40, scan 0.5 gives 340 × 0.5 − 40 = 130.
            val center = (size.height + band) * scan - band
            // lit body
            drawRect(
                color = accent.copy(alpha = 0.10f),
                topLeft = Offset(0f, center),
                size = Size(size.width, band),
            )
            // bright line along the band's lower edge
            drawLine(
                color = TronHotWhite.copy(alpha = 0.22f),
                start = Offset(0f, center + band),
                end = Offset(size.width, center + band),
                strokeWidth = 1.4f,
                cap = StrokeCap.Butt,
            )
        }
    }
}

@Composable
fun TronSecureLinkCallerFigure(
    bitmap: ImageBitmap?,
    displayName: String,
    phoneNumber: String,
    modifier: Modifier = Modifier,
    dimension: Dp? = null,
) {
    val figureName = displayName.trim()
    val figureNumber = phoneNumber.trim()
    // Under the Tron theme the portrait is always dropped, and the figure gets null.
    val portraitImage = if (WhoCallerThemeStyle.isTron()) null else bitmap
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    BoxWithConstraints(modifier.fillMaxWidth(), Alignment.Center) {
        // A given dimension skips all clamping, because the chained calls bind tighter than the
        // elvis operator. Example: maxWidth 360dp + 120 = 480, capped at 800dp × 0.46 = 368, which
        // stays inside 220..420, so the result is 368dp.
        val callerRoom = dimension ?: (maxWidth + SECURE_LINK_BAND_ALLOWANCE)
            .coerceAtMost(screenHeight * 0.46f)
            .coerceIn(MINIMUM_SECURE_LINK_ROOM, MAXIMUM_SECURE_LINK_ROOM)
        // The figure always gets the fixed tag and compact = false.
        HologramBigCallerFigure(
            bitmap = portraitImage,
            name = figureName,
            phoneNumber = figureNumber,
            modifier = Modifier
                .fillMaxWidth()
                .height(callerRoom),
            isSecureLinkFigure = true,
            tag = "caller_hologram",
            compact = false,
        )
    }
}


/*
 * Renders a call name as two Text layers stacked in one Box: a widely blurred, pulsing halo
 * underneath and a tighter-blurred core on top. Both styles derive from TronType.displayName. The
 * pulse value is read only inside the graphics layer, so it drives redraws without recomposition.
 * Only the core layer reaches accessibility services.
 */
// Draws a glowing call name with an optional accessibility description.
@Composable
private fun TronCallName(
    text: String,
    pulseFraction: State<Float>,
    isRed: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val style = TronType.displayName
    // Red mode swaps both text and glow colors; otherwise bright gold text sits on a plain gold
    // glow.
    val color = if (isRed) TronRed else TronGoldBright
    val glow = if (isRed) TronRed else TronGold
    val density = LocalDensity.current
    // Soft halo (wide blur) and crisp core glow (tight blur)
    val halo = remember(style, glow, density) {
        // Shadow blur is in pixels, so 7.dp becomes 14px at density 2; keying on density rebuilds
        // it when density changes.
        style.copy(shadow = Shadow(glow, Offset.Zero, with(density) { 7.dp.toPx() }))
    }
    val core = remember(style, glow, density) {
        style.copy(shadow = Shadow(glow, Offset.Zero, with(density) { 3.dp.toPx() }))
    }
    // Box draws children in order, so the halo sits beneath the core; halo layer alpha runs from
    // 0.30 at pulse 0 to 1.0 at pulse 1.
    Box(modifier) {
        // Pulsing halo — purely decorative, hidden from accessibility services.
        // graphicsLayer reads `pulseFraction` inside the layer block so the
        // pulse doesn't trigger a recomposition on every frame.
        Text(
            text,
            Modifier
                .graphicsLayer { alpha = 0.30f + 0.70f * pulseFraction.value }
                .semantics { invisibleToUser() },
            color = glow.copy(alpha = 0.70f),
            style = halo,
        )
        // Adds the description only when one is given.
        Text(
            text,
            if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier,
            color = color,
            style = core,
        )
    }
}


/*
 * Strokes an outline path, then paints a filled dot at the canvas centre in the same colour.
 */
// Draws the expand row's outline path with the given stroke and a small dot at the centre.
private fun DrawScope.drawExpandRowBorder(
    path: Path,
    color: Color,
    stroke: Stroke,
) {
    // The path is drawn first, so the dot paints over it wherever they overlap.
    drawPath(path = path, color = color, style = stroke)
    // The circle uses the DrawScope's centre and the default fill style; at density 2, 1.6 dp
    // becomes a radius of 3.2 px.
    drawCircle(color = color, radius = 1.6f.dp.toPx())
}
