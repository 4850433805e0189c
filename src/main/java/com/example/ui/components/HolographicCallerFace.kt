/*
 * Draws the caller's avatar and the identity row of the call screen. HolographicCallerIdentityRow
 * turns the display name and number into first and rest name parts, initials and a seed. It splits
 * the free width between name and number and hands the figure to HolographicCallerFaceProjection,
 * which passes it on to HologramCallerFigure. HolographicCallerFace picks a hologram head, photo
 * or initials from the avatar rules. rememberHologramImage filters a photo on a background
 * dispatcher and keeps the result in state keyed by bitmap and strength. HologramPhotoFace draws a
 * photo under a rim glow, flickering scanlines and a moving band.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronType
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.util.CallerNameHelper
import com.example.util.FaceHologramRegistry
import com.example.util.HologramAvatarKind
import com.example.util.ProfilePhotoHelper
import com.example.util.ProfilePhotoHologramRules
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Edge of the square the face is cropped and scaled to before the hologram filter.
private const val HOLOGRAM_FACE_EDGE_PX = 512

// Test tag on the projected caller face.
const val HOLOGRAPHIC_CALLER_FACE_TAG = "holographic_caller_face"

/**
 * Forwards to HologramCallerFigure with the fixed face test tag, passing the full name rather than
 * initials, so tests can always find the projected face by HOLOGRAPHIC_CALLER_FACE_TAG.
 */
@Composable
fun HolographicCallerFaceProjection(
    bitmap: ImageBitmap?,
    initials: String,
    name: String,
    size: Dp = 148.dp,
    modifier: Modifier = Modifier,
    seed: Int = 0
) {
    HologramCallerFigure(
        bitmap = bitmap,
        displayName = name,
        modifier = modifier,
        faceSize = size,
        headVariant = seed,
        testTag = HOLOGRAPHIC_CALLER_FACE_TAG
    )
}

@Composable
fun HolographicCallerIdentityRow(
    bitmap: ImageBitmap?,
    displayName: String,
    numberLabel: String,
    modifier: Modifier = Modifier,
    figureSize: Dp = 136.dp
) {
    val tron = WhoCallerThemeStyle.isTron()
    // In the Tron theme the photo is dropped, so the figure always gets null there.
    val faceBitmap = if (tron) null else bitmap
    // Keyed on both strings, so the split and the initials are recomputed only when the name or
    // number changes; if the split gives "jo" and "van dyke", the initials are "JV".
    val values = remember(displayName, numberLabel) {
        // A placeholder or number-like name gives two empty parts, which leaves the name column
        // empty and the initials empty.
        val showName = isRealCallerName(displayName, numberLabel)
        val (first, rest) = if (showName) {
            CallerNameHelper.splitFirstAndRestName(displayName)
        } else "" to ""
        val firstClean = first.trim()
        val restClean = rest.trim()
        // Each part gives at most one letter or digit, so the initials are zero, one or two
        // characters.
        val initials = listOfNotNull(
            firstClean.firstOrNull { it.isLetterOrDigit() },
            restClean.firstOrNull { it.isLetterOrDigit() }
        ).joinToString("").uppercase(Locale.ROOT)
        Triple(firstClean, restClean, initials)
    }
    val firstName = values.first
    val restName = values.second
    val initials = values.third
    // Remembered under the same keys, so the figure's seed stays stable across recompositions of
    // the same call.
    val seed = remember(displayName, numberLabel) { hologramCallerSeed(numberLabel, displayName) }
    val baseName = TronType.displayName
    val baseMeta = TronType.meta
    // Copies are rebuilt only when the base style or the size token changes; the tokens are read
    // here, in composition, because the remember blocks are not composable.
    val nameSize = AppTokens.CallHUD.callerNameSize
    val subtitleSize = AppTokens.CallHUD.callerSubtitleSize
    val nameTextStyle = remember(baseName, nameSize) {
        baseName.copy(fontSize = nameSize)
    }
    val numberTextStyle = remember(baseMeta, subtitleSize) {
        baseMeta.copy(fontSize = subtitleSize)
    }

    // The constraints are needed here because the width caps below depend on the width actually
    // available to the row.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The text gets whatever width the figure and the gaps leave over.
        val textRegionWidth = (maxWidth - figureSize - FIGURE_TEXT_GAP - NAME_NUMBER_GAP)
            .coerceAtLeast(0.dp)
        // With maxWidth 360dp and a 136dp figure, the text region is 360-136-14-12 = 198dp, so the
        // number may take 89.1dp and the name 108.9dp; below 162dp both caps are 0dp.
        val maxNumberWidth = textRegionWidth * NUMBER_ROOM_SHARE
        val maxNameWidth = (textRegionWidth - maxNumberWidth).coerceAtLeast(0.dp)

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HolographicCallerFaceProjection(
                bitmap = faceBitmap,
                initials = initials,
                name = displayName,
                size = figureSize,
                seed = seed
            )

            Spacer(Modifier.width(FIGURE_TEXT_GAP))

            // The weighted box takes whatever the figure and spacer leave and centres the name and
            // number inside it.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The cap keeps a long name from pushing the number out of the row.
                    Column(modifier = Modifier.widthIn(max = maxNameWidth)) {
                        if (firstName.isNotBlank()) {
                            Text(text = firstName, color = TronGoldBright, style = nameTextStyle)
                        }
                        if (restName.isNotBlank()) {
                            Text(text = restName, color = TronText, style = nameTextStyle)
                        }
                    }
                    // The gap and the number appear only together, so a blank label leaves no
                    // stray spacing.
                    if (numberLabel.isNotBlank()) {
                        Spacer(Modifier.width(NAME_NUMBER_GAP))
                        Text(
                            text = numberLabel,
                            color = TronCyan,
                            style = numberTextStyle,
                            modifier = Modifier.widthIn(max = maxNumberWidth)
                        )
                    }
                }
            }
        }
    }
}

// Gap between the figure and the text.
private val FIGURE_TEXT_GAP = 14.dp

// Gap between the caller's name and their number.
private val NAME_NUMBER_GAP = 12.dp

// Share of the text region the number may take.
private const val NUMBER_ROOM_SHARE = 0.45f

/**
 * Entries are lowercase because isRealCallerName compares trimmed, lowercased names against them.
 */
private val PLACEHOLDER_NAMES = setOf(
    "unknown", "unknown caller", "unknown number", "private number", "no number",
    "unknown / private number", "group call"
)

// Caller avatar: the hologram head, a plain photo or initials, as the avatar rules decide.
@Composable
fun HolographicCallerFace(
    bitmap: ImageBitmap?,
    fallbackName: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    shape: Shape = CircleShape,
    testTag: String? = null
) {
    // The theme flag feeds the avatar rules below together with whether a photo exists.
    val tron = WhoCallerThemeStyle.isTron()
    // A blank or whitespace-only name falls back to the bare description.
    val contentDescription = fallbackName.trim()
        .takeIf { it.isNotBlank() }
        ?.let { "The caller's face, $it" }
        ?: "The caller's face"
    // The kind depends only on the theme and on whether a bitmap is present, never on its pixels.
    val avatarKind = ProfilePhotoHologramRules.avatarKind(tron, bitmap != null)

    Box(
        modifier = modifier.size(size).clip(shape),
        contentAlignment = Alignment.Center
    ) {
        when (avatarKind) {
            // Both hologram kinds draw the same head and never use the bitmap.
            HologramAvatarKind.HOLOGRAM_FACE,
            HologramAvatarKind.HOLOGRAM_HEAD -> ConsoleHeadCircle(size, shape, contentDescription, testTag)

            HologramAvatarKind.PHOTO -> HologramPlainCallerFace(
                bitmap = bitmap,
                displayName = fallbackName,
                discDiameter = size,
                snapshotContentDescription = contentDescription,
                kind = avatarKind,
                testTag = testTag
            )

            // The bitmap is withheld here, so initials are drawn even when a photo was passed in.
            HologramAvatarKind.INITIALS -> HologramPlainCallerFace(
                bitmap = null,
                displayName = fallbackName,
                discDiameter = size,
                snapshotContentDescription = contentDescription,
                kind = avatarKind,
                testTag = testTag
            )
        }
    }
}

// Hologram head projection; an empty described box while no frame or still is available.
@Composable
private fun ConsoleHeadCircle(
    size: Dp,
    shape: Shape,
    contentDescription: String,
    testTag: String?,
) {
    // All three are read on every composition; a packaged still wins over the synthetic head.
    val loop = rememberHologramLoop()
    val packaged = rememberHologramStill()
    val synthetic = rememberConsoleHead()
    val still = packaged ?: synthetic
    // Projection starts as soon as either a loop or a still exists; a missing loop still projects
    // the still.
    if (loop != null || still != null) {
        HologramLoopProjection(
            loop,
            still,
            shape,
            contentDescription,
            testTag,
            0.5f,
            0.466f,
            1f
        )
    } else {
        // Nothing to project from yet; the box still carries the description and tag.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { this.contentDescription = contentDescription }
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        )
    }
}

// Hologram-filtered version of [bitmap]; the filter runs off the main thread, null until it is done.
@Composable
fun rememberHologramImage(bitmap: ImageBitmap?, strength: Float = 1f): ImageBitmap? {
    // These checks run once per bitmap.
    val alreadyHologram = remember(bitmap) {
        // Keyed only on the bitmap, so changing the strength alone does not repeat these checks.
        bitmap != null && ProfilePhotoHelper.isHologramImage(bitmap)
    }
    val alreadyCutOut = remember(bitmap) {
        bitmap != null && bitmap.isCutOutFace()
    }
    // Keyed on bitmap and strength, so a new key resets the value to null and callers see null
    // until the new filter finishes.
    var projected by remember(bitmap, strength) { mutableStateOf<ImageBitmap?>(null) }
    // A key change cancels the running effect; withContext then drops the stale result instead of
    // writing it.
    LaunchedEffect(bitmap, strength) {
        if (bitmap == null) {
            projected = null
            return@LaunchedEffect
        }
        // Already-filtered images are shown as they are, never filtered twice.
        if (alreadyHologram || alreadyCutOut) {
            projected = bitmap
            return@LaunchedEffect
        }
        // Cropping and filtering run on Dispatchers.Default so the frame is not blocked by a 512
        // by 512 pixel pass.
        projected = withContext(Dispatchers.Default) {
            // Crop and scale to a square first, then filter the square.
            val square = ProfilePhotoHelper.prepareHologramSource(bitmap, HOLOGRAM_FACE_EDGE_PX)
            ProfilePhotoHelper.applyHologramFilter(square, strength)
        }
    }
    return projected
}

// False when the image has no Android bitmap behind it.
private fun ImageBitmap.isCutOutFace(): Boolean =
    runCatching { asAndroidBitmap() }.getOrNull()?.let(FaceHologramRegistry::isCutOutFace) == true

/**
 * Shows a photo inside the shape with a cyan rim glow, scanlines whose alpha follows the pulse
 * state, and a band whose position follows the sweep state. Both states are read only in the draw
 * block, so animation frames redraw without rebuilding the cached paths.
 */
@Composable
private fun HologramPhotoFace(
    bitmap: ImageBitmap,
    shape: Shape,
    contentDescription: String,
    testTag: String? = null
) {
    // The periods work out to 3200 and 2400.
    val band = rememberTronSweepState(1_000 * 16 / 5)
    val flicker = rememberTronPulseState(1_000 * 12 / 5)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .semantics { this.contentDescription = contentDescription }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .drawWithCache {
                // Built once per size; null when the shape cannot be outlined, in which case the
                // rim is skipped.
                val rim = shape.asOutlinePath(size, layoutDirection, this)
                // The band is 22% of the height, so 148 units of height give a 32.56 unit band.
                val sweepHalf = size.height * 0.22f
                val sweepBrush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        TronCyan.copy(alpha = 0.05f),
                        TronCyan.copy(alpha = 0.26f),
                        TronCyan.copy(alpha = 0.05f),
                        Color.Transparent
                    ),
                    startY = 0f,
                    endY = sweepHalf
                )
                // Lines start one step down and stop before the bottom edge, so a height of 9 with
                // a step of 3 gives lines at 3 and 6 only.
                val scanlines = Path().apply {
                    val step = 3.dp.toPx()
                    var y = step
                    while (y < size.height) {
                        moveTo(0f, y)
                        lineTo(size.width, y)
                        y += step
                    }
                }
                val scanlineStroke = Stroke(width = 1.dp.toPx())
                val rimGlow = Stroke(
                    width = 3.5.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
                // Content is drawn first so the overlays sit on top of the photo.
                onDrawWithContent {
                    drawContent()
                    // Rim glow, flickering scanlines, then the sweeping band.
                    if (rim != null) drawPath(rim, color = TronCyan.copy(alpha = 0.30f), style = rimGlow)
                    // Scanline alpha ranges from 0.09 to 0.14 as the flicker value goes from 0 to
                    // 1.
                    drawPath(
                        path = scanlines,
                        color = TronCyan.copy(alpha = 0.09f + flicker.value * 0.05f),
                        style = scanlineStroke
                    )
                    // With height 100 and band 22, a value of 0 puts the band top at -22, fully
                    // above, and 1 puts it at 100, fully below, so the band sweeps in and out of
                    // view.
                    val sweepTop = band.value * (size.height + sweepHalf) - sweepHalf
                    translate(top = sweepTop) {
                        drawRect(
                            brush = sweepBrush,
                            topLeft = Offset.Zero,
                            size = Size(size.width, sweepHalf)
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The photo fills the shape, cropped.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Examples: " Unknown Caller " is rejected as a placeholder, a name equal to the number label is
 * rejected ignoring case, "12345" is rejected for having no letter, and "Jo" is accepted.
 */
private fun isRealCallerName(candidate: String, numberLabel: String): Boolean {
    val normalized = candidate.trim()
    if (normalized.isEmpty()) return false
    val key = normalized.lowercase(Locale.ROOT)
    if (key in PLACEHOLDER_NAMES) return false
    val number = numberLabel.trim()
    // The comparison is skipped for a blank label, so an empty number never rejects a name.
    if (number.isNotEmpty() && normalized.equals(number, ignoreCase = true)) return false
    return normalized.any { it.isLetter() }
}

// Outline of the shape as a path, or null when the shape cannot be outlined at this size.
private fun Shape.asOutlinePath(size: Size, layoutDirection: LayoutDirection, density: Density): Path? {
    // Any throwable from outlining yields null, so a bad shape removes only the rim and not the
    // photo.
    val outline = try {
        createOutline(size, layoutDirection, density)
    } catch (t: Throwable) {
        null // Degenerate sizes may throw; the rim is optional decoration.
    } ?: return null
    // Every Outline subtype ends as a path: a generic outline reuses its own path, and rounded and
    // rectangular outlines are wrapped in a new one.
    return when (outline) {
        is Outline.Generic -> outline.path
        is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
        is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
    }
}
