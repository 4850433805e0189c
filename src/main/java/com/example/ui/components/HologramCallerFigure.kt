/*
 * Draws the caller's face in a box of size faceSize that carries an accessibility label. Off the
 * Tron theme it shows a plain face; on Tron it shows an animated console head over a pulsing cyan
 * glow. The sweep and pulse states are created on every call, before the theme branch, and are
 * used only by the Tron branch. The constants set animation periods, glow strength and head crop
 * fractions that other console-head code reads through their internal visibility.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronCyanBright
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.amberTextStrong
import com.example.util.CallerAvatarHelper
import com.example.util.FaceHologramRegistry
import com.example.util.HologramAvatarKind
import com.example.util.ProfilePhotoHologramRules
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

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
    val sweep = rememberTronSweepState(duration = HOLOGRAM_SWEEP_PERIOD_MS)
    val pulse = rememberTronPulseState(duration = HOLOGRAM_PULSE_PERIOD_MS)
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
                    .tronEnergyGlow(TronCyan, HOLOGRAM_HALO_INTENSITY)
            )
            // The head is declared after the glow box, so the Box draws it on top of the glow.
            HologramConsoleHead(
                live = eyesOpen,
                seed = headVariant,
                sweep = sweep,
                pulse = pulse
            )
        }
    }
}


/*
 * Draws a caller avatar disc. HologramPlainCallerFace chooses between a cropped photo and
 * HologramInitialsCircle, based on the avatar kind and whether a bitmap exists. The initials
 * circle in turn falls back to HologramPersonFigure when the name yields no usable initials.
 * Colours come from CallerAvatarHelper, keyed on the display name and the dark-theme flag. Both
 * composables fill their parent, so the incoming modifier decides the disc's actual size, while
 * discDiameter only scales the text.
 */
/**
 * Plain caller face: the photo for a photo avatar, otherwise the initials circle when the kind is
 * initials or no bitmap is available.
 */
@Composable
fun HologramPlainCallerFace(
    bitmap: ImageBitmap?,
    displayName: String,
    discDiameter: Dp,
    snapshotContentDescription: String?,
    kind: HologramAvatarKind,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    // A null description adds no semantics at all, and the inner Image passes a null description,
    // so the photo is never announced separately from this box.
    val accessibilityModifier = snapshotContentDescription?.let {
        Modifier.semantics { contentDescription = it }
    } ?: Modifier
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(accessibilityModifier)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The photo is shown only when the kind is PHOTO and a bitmap is present; a PHOTO kind
        // with a null bitmap falls through to the initials branch.
        if (kind == HologramAvatarKind.PHOTO && bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (kind == HologramAvatarKind.INITIALS || bitmap == null) {
            // Any other kind with a bitmap draws nothing here.
            HologramInitialsCircle(displayName = displayName, discDiameter = discDiameter)
        }
    }
}

/**
 * Initials on a themed circle; falls back to the person figure when there are no usable initials.
 */
@Composable
fun HologramInitialsCircle(displayName: String, discDiameter: Dp, modifier: Modifier = Modifier) {
    val isDark = WhoCallerThemeStyle.isDark()
    // Keyed on both the name and the theme, so the colours are recomputed when dark mode toggles;
    // the cyberpunk and gold variants are always off here.
    val avatarStyle = remember(displayName, isDark) {
        CallerAvatarHelper.getThemedAvatarStyle(displayName, isCyberpunk = false, isGold = false, isDark = isDark)
    }
    // Trimming makes whitespace-only initials count as empty.
    val initials = remember(displayName) { CallerAvatarHelper.getInitials(displayName).trim() }
    // A "?" result is treated like empty initials, so it routes to the silhouette branch below.
    val hasInitials = initials.isNotEmpty() && initials != "?"

    // Absolute font size proportional to the disc diameter.
    val density = LocalDensity.current
    // The dp value is reused directly as sp, so a 60.dp disc gives 20.4.sp text, which still
    // follows the user's font scale.
    val initialsFontSize = remember(density, discDiameter) { (discDiameter.value * 0.34f).sp }

    // Clipping before the background keeps the fill circular; the border is then drawn on top with
    // the same shape.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(avatarStyle.backgroundColor)
            .border(1.2.dp, avatarStyle.borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (hasInitials) {
            // A single line with clipped overflow stops long initials from wrapping outside the
            // disc.
            Text(
                text = initials,
                color = avatarStyle.contentColor,
                fontSize = initialsFontSize,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        } else {
            // Unknown caller: themed person silhouette instead of a "?" glyph.
            HologramPersonFigure(
                color = avatarStyle.contentColor,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}


/**
 * Draws a head circle and a flat-based dome torso, both scaled from the smaller canvas side times
 * 0.66 and centred vertically. For a 200×300 canvas, person is 132, the head radius is 17.82 and
 * the head centre is at y 123.6. The torso's lower edge is at y 210.72.
 */
@Composable
private fun HologramPersonFigure(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val headRadius = minOf(size.width, size.height) * 0.66f * 0.135f
        val centerX = size.width / 2f
        val person = minOf(size.width, size.height) * 0.66f
        val top = (size.height - person) / 2f + person * 0.04f
        drawCircle(
            color,
            radius = headRadius,
            center = Offset(centerX, top + person * 0.26f)
        )

        val torsoWidth = person * 0.32f
        val torsoHeight = person * 0.46f
        // The arc runs from 180° through 180°, so it fills only the upper half of a 2·torsoWidth
        // by 2·torsoHeight box. With useCenter it closes as a filled dome whose flat edge lies at
        // top + person·0.92.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(centerX - torsoWidth, top + person * 0.92f - torsoHeight),
            size = Size(torsoWidth * 2, torsoHeight * 2)
        )
    }
}

@Composable
fun HologramConsoleHead(live: Boolean, seed: Int, sweep: State<Float>, pulse: State<Float>) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val dynamicHead = rememberHologramLoop()
    val fallbackHead = rememberHologramStill()
    // Holds the bitmap loaded by the effect below. It stays null until that load finishes.
    var preloadedHead by remember { mutableStateOf<ImageBitmap?>(null) }

    // The Unit key makes the load run once while this composable stays in composition; it does not
    // run again on recomposition.
    LaunchedEffect(Unit) {
        preloadedHead = ConsolePictures.head(context)
    }

    val hoverAmplitude = with(density) { HOLOGRAM_FLOAT.toPx() }
    // Keyed on seed, so the same seed always yields the same phase, and recomposition does not
    // reshuffle it.
    val phase = remember(seed) { Random(seed).nextFloat() }
    // Chooses the first non-null bitmap in this order: dynamic, fallback, preloaded.
    val head = dynamicHead ?: fallbackHead ?: preloadedHead
    // Width and height follow the same order as head, so the ratio always matches the bitmap being
    // shown.
    val sourceWidth = (dynamicHead?.width ?: fallbackHead?.width ?: preloadedHead?.width ?: 0)
    val sourceHeight = (dynamicHead?.height ?: fallbackHead?.height ?: preloadedHead?.height ?: 0)
    // Uses 0.7 when there is no bitmap or a side is zero. A 300×400 bitmap gives 0.75.
    val headRatio = if (sourceWidth > 0 && sourceHeight > 0) {
        sourceWidth.toFloat() / sourceHeight.toFloat()
    } else {
        0.7f
    }

    Box(modifier = Modifier.fillMaxSize()) {
        HologramHalo(centreYFraction = 0.30488f)
        // Until some bitmap exists, only the halo is drawn.
        if (head != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxHeight(0.74f)
                    .aspectRatio(headRatio)
                    .graphicsLayer {
                        consoleHeadLayer(
                            live = live,
                            pulse = pulse,
                            randomFloat = phase,
                            floatPx = hoverAmplitude,
                            layer = this
                        )
                    }
            ) {
                // Gets the dynamic bitmap and a still fallback separately. The preloaded bitmap is
                // used only when the still bitmap is null.
                HologramLoopImage(dynamicHead, fallbackHead ?: preloadedHead, Modifier.fillMaxSize(), animated = live)
                HologramScanLines(animated = live, pulse = sweep, drift = pulse)
            }
        }
    }
}


/*
 * Lays out the large caller figure inside a BoxWithConstraints and picks one of three arrangements
 * from showIdentity and identityBelow: the figure alone in a centred square, the figure at the top
 * with a caption stacked beneath it, or the figure with the caption laid over its bottom edge as a
 * gradient-backed band. Square sizes come from HologramFigureLayout.plan or
 * rememberIdentityBelowPlan, both fed by the measured maxWidth and maxHeight. Every branch draws
 * the artwork through HologramBigFigureArtwork with the same scale and alpha states, and draws the
 * aura only when animationsEnabled is true.
 */
/**
 * Darkest stop of the overlay band's gradient when animations are on, always used at 0.88 alpha.
 */

// Content of the big caller figure's BoxWithConstraints: picks one of three layouts
// (figure only, identity below the figure, identity as a band over the figure).
@Composable
fun BoxWithConstraintsScope.HologramBigCallerFigureContent(
    showIdentity: Boolean,
    identityBelow: Boolean,
    callerName: String,
    phoneNumber: String?,
    showPhoneNumber: Boolean,
    animationsEnabled: Boolean,
    figureBitmap: ImageBitmap?,
    figureActive: Boolean,
    scale: State<Float>,
    alpha: State<Float>,
) {
    // Everything below is sized against the measured space.
    val containerWidthDp = maxWidth.value
    // These are plain Float dp values so they can serve as remember keys, and a plan is recomputed
    // only when the measured size changes.
    val containerHeightDp = maxHeight.value
    // Read here, because the nested layouts below may not reach the scope's size implicitly.
    val boxMaxWidth = maxWidth
    val boxMaxHeight = maxHeight
    val numberText = phoneNumber.orEmpty()

    // When showIdentity is false this branch is taken whatever identityBelow holds, so
    // identityBelow only chooses between the two identity layouts.
    if (!showIdentity) {
        val plan = remember(containerWidthDp, containerHeightDp) {
            HologramFigureLayout.plan(containerWidthDp, containerHeightDp)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // The inner Box is exactly plan.sideDp square and centred, and the outer clipToBounds
            // keeps a square larger than the container from drawing outside it.
            Box(
                modifier = Modifier.size(plan.sideDp.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (animationsEnabled) {
                    // matchParentSize gives the aura the square's size without adding to the Box's
                    // own measurement.
                    HologramAura(Modifier.matchParentSize(), true)
                }
                HologramBigFigureArtwork(
                    figureBitmap,
                    callerName,
                    plan.sideDp.dp,
                    animationsEnabled,
                    figureActive,
                    scale,
                    alpha,
                )
            }
        }
    } else if (identityBelow) {
        // The figure sits at the top and the caller identity fills the space
        // beneath; when the identity doesn't fit, the caption scrolls.
        val bandPlan = rememberIdentityBelowPlan(
            boxMaxWidth,
            boxMaxHeight,
            callerName,
            numberText,
            showPhoneNumber,
            animationsEnabled,
        )
        // The scroll state is created on every pass through this branch but is attached only when
        // bandPlan.bandScrolls is true.
        val bandScroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Here the square uses faceSideDp from the band plan rather than HologramFigureLayout,
            // so the figure shrinks to leave room for the caption below.
            Box(
                modifier = Modifier.size(bandPlan.faceSideDp.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (animationsEnabled) {
                    HologramAura(Modifier.matchParentSize(), true)
                }
                HologramBigFigureArtwork(
                    figureBitmap,
                    callerName,
                    bandPlan.faceSideDp.dp,
                    animationsEnabled,
                    figureActive,
                    scale,
                    alpha,
                )
            }
            // The gap from the band plan separates the figure from the caption and is counted in
            // that plan's fit.
            Spacer(Modifier.height(bandPlan.gapDp.dp))
            // Only this layout passes explicit name and number sizes. The overlay layout omits
            // them and gets the caption's defaults.
            HologramBigFigureCaption(
                callerName,
                if (showPhoneNumber) numberText else "",
                boxMaxWidth,
                false,
                bandPlan.nameSizeSp.sp,
                bandPlan.numberSizeSp.sp,
                Modifier
                    .fillMaxWidth()
                    .then(if (bandPlan.bandScrolls) Modifier.verticalScroll(bandScroll) else Modifier),
            )
        }
    } else {
        // This is the same keyed plan as the figure-only layout, so both give an equal figure side
        // for an equal container.
        val plan = remember(containerWidthDp, containerHeightDp) {
            HologramFigureLayout.plan(containerWidthDp, containerHeightDp)
        }
        // ── The figure, with the caller identity as a band across its bottom ─
        Box(
            modifier = Modifier.fillMaxSize().clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // Ambient aura, present only with full motion.
            if (animationsEnabled) {
                HologramAura(Modifier.matchParentSize(), true)
            }

            // With no square wrapper here, the artwork is centred in the full container, and the
            // aura above fills the whole container rather than the figure's square.
            HologramBigFigureArtwork(
                figureBitmap,
                callerName,
                plan.sideDp.dp,
                animationsEnabled,
                figureActive,
                scale,
                alpha,
            )

            // The band is a slice of the bottom of the frame, never taller than
            // the frame itself.
            val bandScrims = if (animationsEnabled) {
                // Transparent over the upper span, fading into the dark band colour.
                listOf(
                    Color.Transparent,
                    Color.Transparent,
                    BAND_SCRIM_DARK.copy(alpha = 0.88f),
                )
            } else {
                // Without motion, the scrim is built from the theme surface colour at rising alpha
                // (0.3, 0.74 and 0.95 from top to bottom) instead of the dark band colour.
                val surface = MaterialTheme.colorScheme.surface
                listOf(surface.copy(alpha = 0.3f), surface.copy(alpha = 0.74f), surface.copy(alpha = 0.95f))
            }
            // The band's height follows the caption, capped at the container's maxHeight, and it
            // is pinned to the bottom centre over the artwork.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .heightIn(max = boxMaxHeight),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Scrim behind the caption.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Brush.verticalGradient(bandScrims)),
                )
                // The caption alone sets the band's height, because the scrim Box uses
                // matchParentSize and takes no part in measuring.
                HologramBigFigureCaption(
                    callerName,
                    numberText,
                    boxMaxWidth,
                    showPhoneNumber,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * The large caller hologram of the call screen. [tag] marks it for tests. With
 * [isSecureLinkFigure] only the figure is drawn, because the secure-link card shows the name
 * itself; otherwise the name (and, unless [compact], the number) stands beneath the figure.
 */
@Composable
fun HologramBigCallerFigure(
    bitmap: ImageBitmap?,
    name: String,
    phoneNumber: String?,
    modifier: Modifier = Modifier,
    isSecureLinkFigure: Boolean = false,
    tag: String = CALL_SCREEN_HOLOGRAM_TAG,
    compact: Boolean = false,
) {
    val animationsEnabled = rememberTronMotionEnabled()
    // The figure is drawn at full size and opacity; the artwork animates itself.
    val scale = remember { mutableFloatStateOf(1f) }
    val alpha = remember { mutableFloatStateOf(1f) }
    BoxWithConstraints(modifier.testTag(tag), contentAlignment = Alignment.Center) {
        HologramBigCallerFigureContent(
            showIdentity = !isSecureLinkFigure,
            identityBelow = true,
            callerName = name,
            phoneNumber = phoneNumber,
            showPhoneNumber = !compact && !phoneNumber.isNullOrBlank(),
            animationsEnabled = animationsEnabled,
            figureBitmap = bitmap,
            figureActive = animationsEnabled,
            scale = scale,
            alpha = alpha,
        )
    }
}

// Draws the big figure: the hologram stage, the profile photo or an initials circle.
@Composable
private fun HologramBigFigureArtwork(
    bitmap: ImageBitmap?,
    displayName: String,
    figureSize: Dp,
    holoPlaceholder: Boolean,
    holoEmitting: Boolean,
    holoElapsedSec: State<Float>,
    holoPlaceholderEmitting: State<Float>
) {
    Box(
        modifier = Modifier
            .size(figureSize)
            .then(if (holoPlaceholder) Modifier.hologramScreenBlend() else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: the hologram placeholder wins over a photo, and the initials circle is
        // the fallback at 55% of the figure, so a 200dp figure gets a 110dp circle.
        when {
            holoPlaceholder -> HologramBigHologramStage(
                holoEmitting,
                holoElapsedSec,
                holoPlaceholderEmitting,
            )
            // The photo is chosen only when the rules say PHOTO for a non-placeholder figure; the
            // repeated bitmap check lets the compiler treat bitmap as non-null inside the branch.
            ProfilePhotoHologramRules.avatarKind(
                false,
                bitmap != null,
            ) == HologramAvatarKind.PHOTO && bitmap != null ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            else -> HologramInitialsCircle(displayName, figureSize * 0.55f)
        }
    }
}

// Measures the identity band below the figure and shrinks the name font until it fits.
@Composable
private fun rememberIdentityBelowPlan(
    callerBandHeight: Dp,
    contentHeight: Dp,
    displayName: String,
    tagline: String,
    holoEmitting: Boolean,
    showOnAirLine: Boolean,
): HologramIdentityBelowPlan {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseTextStyle = LocalTextStyle.current
    val hudCaptionStyle = TronType.hudCaption
    val nameText = displayName.trim()
    val taglineText = tagline.trim()
    // Text wraps to the band height minus 32dp, never below 1dp; for a 400dp band that is 368dp.
    val maxWidthPx = with(density) {
        (callerBandHeight.value - 32f).coerceAtLeast(1f).dp.toPx()
    }
    // The tagline font is 6.2% of the band height, clamped to 21–28sp, so a 400dp band gives
    // 24.8sp.
    val taglineFontSizeSp = (0.062f * callerBandHeight.value).coerceIn(21f, 28f)

    // Blank text counts as zero height; anything else is measured wrapped at maxWidthPx with
    // unlimited lines.
    fun heightOf(text: String, style: TextStyle): Float {
        if (text.isBlank()) return 0f
        return textMeasurer.measure(
            text = text,
            style = style,
            softWrap = true,
            maxLines = Int.MAX_VALUE,
            constraints = Constraints(maxWidth = maxWidthPx.toInt().coerceAtLeast(1)),
            density = density,
        ).size.height.toFloat()
    }

    val onAirLinePx = with(density) { 10f.dp.toPx() }
    val lineGapPx = with(density) { 10f.dp.toPx() }
    val onAirExtraPx = with(density) { 1f.dp.toPx() }
    val taglineGapPx = with(density) { 4f.dp.toPx() }

    // Everything except the name is summed first, so only the name's height changes while
    // shrinking: two 10dp lines, plus 11dp for the on-air line, the caption and gap when emitting,
    // and a 4dp gap before the tagline.
    var fixedPx = onAirLinePx * 2f
    if (showOnAirLine) fixedPx += onAirExtraPx + lineGapPx
    if (holoEmitting) {
        fixedPx += heightOf("SECURE LINK", hudCaptionStyle) + lineGapPx
    }
    if (taglineText.isNotBlank()) {
        fixedPx += taglineGapPx + heightOf(
            taglineText,
            baseTextStyle.copy(fontSize = taglineFontSizeSp.sp),
        )
    }

    // The room left is the content height minus the smaller of the band and 60% of the content,
    // minus 4dp, floored at zero; with 800dp content and a 400dp band that is 396dp.
    val contentMaxHeightPx = with(density) {
        (contentHeight.value - minOf(callerBandHeight.value, contentHeight.value * 0.60f) - 4f)
            .coerceAtLeast(0f).dp.toPx()
    }

    // The name starts at 5.6% of the band height, clamped to 17–32sp, so 22.4sp for a 400dp band.
    var fontSizeSp = (0.056f * callerBandHeight.value).coerceIn(17f, 32f)
    var heightPx = fixedPx + heightOf(
        nameText,
        baseTextStyle.copy(fontSize = fontSizeSp.sp),
    )
    // The font drops 1sp per pass, ending exactly at 15sp (22.4, 21.4 … 15.4, 15). If the text
    // still does not fit at 15sp, the last measured height is kept anyway.
    while (heightPx > contentMaxHeightPx && fontSizeSp > 15f) {
        fontSizeSp = (fontSizeSp - 1f).coerceAtLeast(15f)
        heightPx = fixedPx + heightOf(
            nameText,
            baseTextStyle.copy(fontSize = fontSizeSp.sp),
        )
    }

    // Heights are handed over as plain dp numbers, together with the chosen name and tagline
    // sizes.
    return HologramFigureLayout.identityBelowPlan(
        callerBandHeight.value,
        contentHeight.value,
        with(density) { heightPx.toDp() }.value,
        fontSizeSp,
        taglineFontSizeSp,
    )
}

/** ホログラムの大きな舞台。ループ像の上に走査線を重ねて表示する。 */
@Composable
private fun HologramBigHologramStage(
    active: Boolean,
    flicker: State<Float>,
    blink: State<Float>
) {
    // The context is read here during composition because the LaunchedEffect body below runs as a
    // coroutine and cannot read LocalContext itself.
    val context = LocalContext.current
    val loop = rememberHologramLoop()
    val still = rememberHologramStill()
    var head by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, this loads the head once per entry into composition, and assigning head
    // recomposes the stage so it can stand in while still is null.
    LaunchedEffect(Unit) {
        head = ConsolePictures.head(context)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // 蓄積テクスチャがまだ無い間は頭部画像で代用する。
        HologramLoopImage(
            loop,
            still ?: head,
            Modifier.fillMaxSize(),
            active
        )
        // Drawn after the loop image, so the scan lines sit on top; flicker and blink stay unread
        // State here, keeping their reads inside HologramScanLines.
        HologramScanLines(active, flicker, blink)
    }
}


/*
 * Renders a centered caption under a hologram figure. It reads the theme once, derives font sizes
 * from the box size unless they are given, and trims both lines. It then stacks an optional tron
 * divider, an optional banner and the two text lines in a column. Blank lines are skipped, and
 * each spacer is added only when something follows it.
 */
/**
 * Caption block: an optional secure-link banner, then a primary line and a carrier line,
 * centered and styled for the tron or default theme. Font sizes default to values
 * scaled from [boxSize].
 */
@Composable
private fun HologramBigFigureCaption(
    primaryName: String,
    carrierLine: String,
    boxSize: Dp,
    showSecureLinkBanner: Boolean = true,
    primaryFontSize: TextUnit? = null,
    secondaryFontSize: TextUnit? = null,
    modifier: Modifier = Modifier,
) {
    val tron = WhoCallerThemeStyle.isTron()
    // Scales with the box and clamps to 17–32sp. For example, a 400dp box gives 400 × 0.056 =
    // 22.4sp, which is unchanged, while 200dp gives 11.2 and is raised to 17sp.
    val primaryFs = primaryFontSize ?: (boxSize.value * 0.056f).coerceIn(17f, 32f).sp
    // Clamped to 21–28sp. A 400dp box gives 24.8sp, and 200dp gives 12.4sp, which is raised to
    // 21sp.
    val secondaryFs = secondaryFontSize ?: (boxSize.value * 0.062f).coerceIn(21f, 28f).sp
    // Trimming only changes the text that is shown, because isNotBlank already ignores surrounding
    // whitespace.
    val primary = primaryName.trim()
    val carrier = carrierLine.trim()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In tron mode a faint cyan rule, 42% of the width and 1dp tall, sits above everything
        // else with a 10dp gap after it.
        if (tron) {
            Box(
                Modifier
                    .fillMaxWidth(0.42f)
                    .height(1.dp)
                    .background(TronCyan.copy(alpha = 0.22f)),
            )
            Spacer(Modifier.height(10.dp))
        }

        if (showSecureLinkBanner) {
            TronHudCaption(
                text = "SECURE LINK",
                color = if (tron) TronAmber else amberTextStrong(),
            )
            // This gap is added only when a line will follow, so a banner shown alone leaves no
            // trailing space.
            if (primary.isNotBlank() || carrier.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
            }
        }

        if (primary.isNotBlank()) {
            Text(
                text = primary,
                color = if (tron) TronGoldBright else MaterialTheme.colorScheme.onSurface,
                fontSize = primaryFs,
                textAlign = TextAlign.Center,
            )
        }
        // The 4dp spacer belongs to the carrier branch, so it is still added when the primary line
        // is blank.
        if (carrier.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = carrier,
                color = if (tron) TronCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = secondaryFs,
                textAlign = TextAlign.Center,
            )
        }
    }
}


/*
 * Draws a caller's face image over a cyan glow disc, with scan lines on top, and the face and scan
 * lines drift vertically together. HologramFloatingFace works out where the face sits vertically,
 * using stored face geometry when the bitmap can be read and fixed fractions otherwise. It passes
 * that position to HologramHalo, which places the disc. The vertical drift comes from floatShift,
 * called with the animation flag, the pulse value, a phase derived from the seed and the float
 * distance in pixels.
 */
/** How far (dp) the hologram face gently floats. */

/**
 * The caller's face ([face]) floating over a cyan halo, with scan lines on top.
 * The float phase is seeded from [seed] so each figure drifts out of step.
 */
@Composable
fun HologramFloatingFace(
    face: ImageBitmap,
    animated: Boolean,
    seed: Int,
    sweep: State<Float>,
    pulse: State<Float>,
) {
    val floatPx = with(LocalDensity.current) { HOLOGRAM_FLOAT.toPx() }
    // Keyed on seed, so the phase stays the same across recompositions and a given seed always
    // yields the same value in [0, 1).
    val phase = remember(seed) { Random(seed + 17).nextFloat() }
    // Face geometry is only known for bitmaps that can be read back as Android bitmaps.
    val geometry = remember(face) {
        // If reading the bitmap throws, runCatching turns the failure into null, so the fixed
        // fractions below are used and nothing is thrown.
        runCatching { face.asAndroidBitmap() }.getOrNull()?.let { FaceHologramRegistry.faceGeometryOf(it) }
    }
    val centreY: Float
    val radiusY: Float
    if (geometry != null) {
        centreY = geometry.centreY
        radiusY = geometry.radiusY
    } else {
        // With these fallbacks the halo centre lands at 0.4 - 0.36 * 0.3 = 0.292 of the height.
        centreY = 0.4f
        radiusY = 0.36f
    }

    Box(Modifier.fillMaxSize()) {
        // Halo sits a little above the face centre.
        HologramHalo(centreY - radiusY * 0.3f)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = floatShift(animated, pulse.value, phase, floatPx) }
        ) {
            Image(
                bitmap = face,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The scan lines sit inside the shifted box, so they move with the face while the halo
            // stays fixed.
            HologramScanLines(animated, sweep, pulse)
        }
    }
}

/** Cyan glow disc centred horizontally at [centreYFraction] of the height. */
@Composable
private fun HologramHalo(centreYFraction: Float) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // Sized from the smaller side of the available space.
        val diameter = minOf(maxWidth, maxHeight) * 0.72f * 2f / 0.92f
        val half = diameter * 0.5f
        Box(
            Modifier
                .requiredSize(diameter)
                .offset(maxWidth * 0.5f - half, maxHeight * centreYFraction - half)
                .tronEnergyGlow(TronCyan, 0.55f)
        )
    }
}


/*
 * Draws a scan-line overlay for a hologram figure, gives a sine bob offset, loads the console head
 * artwork, and hashes strings into integer seeds. HologramScanLines builds its path and gradient
 * in drawWithCache and reads the pulse and drift states only inside onDrawBehind, so new animation
 * values cause a redraw without rebuilding the cache. With animated false, both the overlay and
 * floatShift give a fixed result.
 */
// Full-size overlay of thin horizontal scan lines with a bright band sweeping over them.
// When not animated the band and line alpha sit at fixed positions.
@Composable
private fun HologramScanLines(
    animated: Boolean,
    pulse: State<Float>,
    drift: State<Float>,
) {
    Spacer(
        Modifier.fillMaxSize().drawWithCache {
            // All scan lines go into one path, rebuilt only when the cache is rebuilt.
            val lines = Path()
            val spacing = 3.dp.toPx()
            var y = spacing
            // The first line sits one spacing below the top, not at zero; with a 10px height and
            // 3px spacing, lines fall at 3, 6 and 9.
            while (y < size.height) {
                lines.moveTo(0f, y)
                lines.lineTo(size.width, y)
                y += spacing
            }
            val bandHeight = size.height * 0.2f
            // The gradient spans 0 to bandHeight and is transparent at both ends.
            val band = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    TronCyan.copy(alpha = 0.05f),
                    TronCyanBright.copy(alpha = 0.24f),
                    TronCyan.copy(alpha = 0.05f),
                    Color.Transparent,
                ),
                startY = 0f,
                endY = bandHeight,
            )
            // Multiplying by density gives a stroke one dp wide.
            val lineStroke = Stroke(width = density * 1f)

            onDrawBehind {
                val pulseValue: Float
                val driftValue: Float
                if (animated) {
                    pulseValue = pulse.value
                    driftValue = drift.value
                } else {
                    pulseValue = 0.38f
                    driftValue = 0.62f
                }
                // Line alpha rises with drift; the fixed drift of 0.62 gives 0.62 × 0.06 + 0.1 ≈
                // 0.137.
                drawPath(
                    lines,
                    color = TronCyan.copy(alpha = driftValue * 0.06f + 0.1f),
                    style = lineStroke,
                )
                // band travels from just above the top edge to the bottom edge
                val bandY = pulseValue * (size.height + bandHeight) - bandHeight
                // With a height of 100 and a band height of 20, a pulse of 0.5 gives bandY = 0.5 ×
                // 120 − 20 = 40.
                translate(top = bandY) {
                    drawRect(
                        brush = band,
                        topLeft = Offset.Zero,
                        size = Size(size.width, bandHeight),
                    )
                }
            }
        },
    )
}

// Sine offset for a gentle up-and-down bob; zero when not animated.
private fun floatShift(
    animated: Boolean,
    pulseValue: Float,
    phase: Float,
    range: Float,
): Float {
    if (!animated) return 0f
    // One full sine cycle per unit of pulseValue; phase shifts the cycle and range sets the peak
    // offset.
    return sin((pulseValue + phase) * 6.2831855f) * range
}

/** Floats the console head up and down with the pulse, each head at its own [randomFloat] phase. */
private fun consoleHeadLayer(
    live: Boolean,
    pulse: State<Float>,
    randomFloat: Float,
    floatPx: Float,
    layer: GraphicsLayerScope,
) {
    layer.translationY = floatShift(live, pulse.value, randomFloat, floatPx)
}

// Loads the console head artwork once; returns null until it has arrived.
@Composable
fun rememberConsoleHead(): ImageBitmap? {
    val context = LocalContext.current
    var head by remember { mutableStateOf<ImageBitmap?>(null) }
    // The Unit key runs the load once while this stays composed, and the remembered state keeps
    // the result across recompositions.
    LaunchedEffect(Unit) {
        head = ConsolePictures.head(context)
    }
    return head
}

// Stable non-negative seed derived from the characters of the given parts.
fun hologramCallerSeed(vararg parts: String): Int {
    var hash = 17
    for (part in parts) {
        for (ch in part) {
            // Int overflow wraps silently, so long input still yields a value.
            hash = hash * 31 + ch.code
        }
        // The separator after each part makes ("ab", "c") hash apart from ("a", "bc"); one empty
        // part gives 17 × 31 + 7 = 534.
        hash = hash * 31 + 7
    }
    // Masking the sign bit keeps the seed non-negative; no parts return 17.
    return hash and 0x7FFFFFFF
}
