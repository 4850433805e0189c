/*
 * Draws the app's top header in one of two layouts, chosen on each composition by the active theme
 * style: a Material surface, or a Tron console plate with a control cluster. Both layouts leave
 * room for the status bar and measure the slot that holds the title with onSizeChanged. That width
 * is stored in remembered int state and fed back as the width limit for fittedTextStyle, so the
 * title size settles over the next compositions. fittedTextStyle shows a floor-sized placeholder
 * for two frames, then shrinks the base style in half-sp steps until every text fits, caching
 * base-derived results. The title is drawn only while its slot is still unmeasured or wide enough.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import com.example.ui.theme.TronBackground
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextSecondary
import com.example.util.SafeLog
import kotlin.math.max
import kotlin.math.min

/** Product name that headers show as the brand instead of a screen name. */
private const val APP_NAME_TITLE: String = "Whocaller App"

/** Console label shown by the Tron header in place of the product name. */
private const val TRON_BRAND_NAME: String = "WHOCALLER"

/**
 * Upper width bound of the action cluster in both layouts. It is also the base of the reserve used
 * to estimate the Tron title slot before that slot is measured.
 */
private val HEADER_CONTROLS_WIDTH = 228.dp
/**
 * Smallest measured name slot in which the ordinary header still draws a screen title. With a 40dp
 * slot the title and subtitle are left out; with 48dp or more they show.
 */
private val HEADER_NAME_MINIMUM_ROOM = 48.dp

/** Gap subtracted from the measured Tron title slot. */
private val CONSOLE_NAME_INSET = 8.dp

/** Readout caption inset from the measured caption slot. */
private val CONSOLE_CAPTION_INSET = 14.dp

/** Width kept free for the control cluster before the title slot is measured. */
private val CONSOLE_CLUSTER_RESERVE = HEADER_CONTROLS_WIDTH + 6.dp

/**
 * Sp floor for the Tron title. fittedTextStyle takes the larger of this and the dp floor after
 * converting the dp floor with the font scale.
 */
private val CONSOLE_NAME_MINIMUM_SP = 12.sp
/**
 * Dp floor for the Tron title. At font scale 1.5 it becomes 8sp, so the 12sp floor above wins.
 */
private val CONSOLE_NAME_MINIMUM_SIZE = 12.dp

/** Product titles get the brand mark; any other title is shown as a screen name. */
internal fun headerLayoutPlan(title: String): HeaderLayoutPlan {
    // The match is trimmed and case-insensitive, so "  whocaller " and "WHOCALLER APP" both get
    // the brand treatment, while "Who Calls" is a screen name.
    val treatment = if (
        title.trim().equals(APP_NAME_TITLE, ignoreCase = true) ||
        title.trim().equals("WhoCaller", ignoreCase = true)
    ) HeaderNameTreatment.BRAND else HeaderNameTreatment.SCREEN
    // Only the treatment depends on the title, so every plan carries the same minimum room.
    return HeaderLayoutPlan(treatment, true, HEADER_NAME_MINIMUM_ROOM)
}

/**
 * App header. Uses the Tron console layout when the Tron theme is active,
 * otherwise a plain Material surface with the title, subtitle and [actions].
 */
@Composable
fun WhoCallerTopAppBar(
    title: String,
    subtitle: String? = null,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    updateAvailable: Boolean = false,
    showUpdateBadge: Boolean = true,
    /** Accepted for compatibility; neither header layout uses them. */
    onAction1: () -> Unit = {},
    onAction2: () -> Unit = {},
    onAction3: () -> Unit = {},
    onAction4: () -> Unit = {},
    /** Explicit controls; only the Tron header shows them. */
    onAlarm: (() -> Unit)? = null,
    onUpdate: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    onPersonal: (() -> Unit)? = null,
    personalSelected: Boolean = false,
    statusContent: @Composable (() -> Unit)? = null,
    actions: @Composable () -> Unit = {}
) {
    // Checked on every composition, so a theme switch swaps the whole header. The two branches
    // share no remembered state.
    if (WhoCallerThemeStyle.isTron()) {
        TronTopAppBar(
            title = title,
            subtitle = subtitle,
            showBack = showBack,
            onBack = onBack,
            updateAvailable = updateAvailable,
            showUpdateBadge = showUpdateBadge,
            onAlarm = onAlarm,
            onUpdate = onUpdate,
            onMore = onMore,
            onPersonal = onPersonal,
            personalSelected = personalSelected,
            statusContent = statusContent,
            actions = actions
        )
    } else {
        // The explicit control callbacks, badge flags and personal selection are not passed here.
        // This layout shows only the title, subtitle, actions slot and status row.
        OrdinaryTopAppBar(
            title = title,
            subtitle = subtitle,
            showBack = showBack,
            onBack = onBack,
            statusContent = statusContent,
            actions = actions
        )
    }
}

/**
 * Shrinks [base] step by step until the widest of [texts] fits on one line
 * within [maxWidth], never going below the floor derived from [minSize] and
 * [floorSp]. Until the measured style is ready a cheap placeholder is returned.
 */
@Composable
fun fittedTextStyle(
    texts: List<String>,
    base: TextStyle,
    maxWidth: Dp,
    minSize: Dp,
    measureWeight: FontWeight? = null,
    floorSp: TextUnit? = null,
    measuredStyle: (@Composable () -> TextStyle)? = null
): TextStyle {
    val density = LocalDensity.current
    // Width limit in pixels. A zero or negative limit makes the measuring step return the base
    // style unchanged.
    val limitPx = with(density) { maxWidth.toPx() }
    // Converts the dp floor to sp by dividing by the font scale, so the floor renders at minSize
    // on screen. For example, 12dp at font scale 1.25 is 9.6sp.
    val minSizeSp = minSize.value / density.fontScale
    // An explicit sp floor can only raise the floor: 9.6sp against 12sp gives 12sp.
    val wantedFloorSp = if (floorSp != null) max(minSizeSp, floorSp.value) else minSizeSp
    // Capped at the base size, so fitting never starts below its own floor.
    val floorSpValue = fittingFloorSp(wantedFloorSp, base)
    // Remembered on the inputs it reads, so the placeholder object stays stable across
    // recompositions while the slot width changes.
    val firstFrameStyle = remember(base, wantedFloorSp, measureWeight) {
        safeFirstFrameStyle(base, wantedFloorSp, measureWeight)
    }
    // Every input that changes the fitted result is part of the key. A different slot width,
    // density or font scale misses the cache and measures again.
    val cacheKey = FittedTextKey(
        texts,
        base,
        limitPx,
        density.density,
        density.fontScale,
        floorSpValue,
        measureWeight
    )
    // Only styles derived from [base] itself are cached.
    val cached = if (measuredStyle == null) FittedTextSizes.read(cacheKey) else null
    // A cache hit returns at once and skips both the placeholder and the two-frame wait. A miss
    // shows the floor-sized placeholder first and measures only after the frames have passed.
    return cached ?: styleAfterFirstFrame(firstFrameStyle) {
        fittedTextStyleAfterFirstFrame(
            texts,
            base,
            measuredStyle,
            cacheKey,
            limitPx,
            floorSpValue,
            measureWeight
        )
    }
}

/** The wanted floor, capped at the base font size when that size is known. */
fun fittingFloorSp(wantedFloorSp: Float, base: TextStyle): Float =
    if (!base.fontSize.isUnspecified) {
        // For example, a wanted 12sp with a 10sp base gives 10sp. With an unspecified base size
        // the wanted value is kept.
        wantedFloorSp.coerceAtMost(base.fontSize.value)
    } else {
        wantedFloorSp
    }

/**
 * Placeholder style shown before measuring: the floor size and no positive
 * letter spacing, so the first frame never draws wider than the fitted text.
 */
fun safeFirstFrameStyle(
    base: TextStyle,
    wantedFloorSp: Float,
    measureWeight: FontWeight? = null
): TextStyle {
    // Negative spacing is kept and positive spacing becomes zero: -0.3sp stays, while 0.4sp
    // becomes 0.
    val firstLetterSpacingSp = if (!base.letterSpacing.isUnspecified) {
        min(0f, base.letterSpacing.value)
    } else {
        0f
    }
    return base.copy(
        fontSize = fittingFloorSp(wantedFloorSp, base).sp,
        fontWeight = measureWeight ?: base.fontWeight,
        letterSpacing = firstLetterSpacingSp.sp
    )
}

/**
 * Returns [placeholder] until two frames have passed, then the value of
 * [measured].
 */
@Composable
fun <T> styleAfterFirstFrame(
    placeholder: T,
    measured: @Composable () -> T
): T {
    // The flag is remembered per call site, so only the first composition of that site waits. Once
    // true, it stays true for as long as the site stays in composition.
    var ready by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once per entry into composition. New placeholder or measured
    // values do not restart it.
    LaunchedEffect(Unit) {
        try {
            withFrameNanos { }
            // Let the placeholder be painted for one full frame first.
            withFrameNanos { }
        } catch (e: IllegalStateException) {
            // If waiting for a frame throws IllegalStateException, the failure is logged and the
            // flag is still set, so the measured value is shown anyway.
            SafeLog.w("styleAfterFirstFrame", "There was no frame to wait for", e)
        }
        ready = true
    }
    // measured is a composable lambda invoked inline, so its remembered work enters composition
    // only after the flag flips.
    return if (ready) measured() else placeholder
}

/**
 * Measures with the caller's measured style when one is given, otherwise with base. Only
 * base-derived results are written to FittedTextSizes, so a later call with the same key can
 * return them without waiting.
 */
@Composable
private fun fittedTextStyleAfterFirstFrame(
    texts: List<String>,
    base: TextStyle,
    measuredStyle: (@Composable () -> TextStyle)?,
    key: FittedTextKey,
    limitPx: Float,
    floorSp: Float,
    measureWeight: FontWeight?
): TextStyle {
    val measurer = rememberTextMeasurer()
    val style = if (measuredStyle != null) measuredStyle() else base
    // Keyed on the cache key and the resolved style, so measuring reruns only when the width,
    // density, floor, texts or style change.
    val fitted = remember(key, style) {
        measureFittedTextStyle(texts, style, limitPx, floorSp, measureWeight, measurer)
    }
    // Written on every recomposition of this call. Results from a custom measured style stay out
    // of the cache, because the key does not describe that style.
    if (measuredStyle == null) {
        FittedTextSizes.write(key, fitted)
    }
    return fitted
}

/**
 * Greedy shrink loop. It measures every text on one unwrapped line; while the widest exceeds the
 * limit, it lowers the font size by 0.5sp (clamped at floorSp) and the letter spacing by 0.1sp
 * (clamped at zero). For a 22sp base with 0.3sp spacing and a 12sp floor, three misses give 20.5sp
 * with zero spacing. It stops when the text fits, when neither value can move, or after 48 steps.
 */
private fun measureFittedTextStyle(
    texts: List<String>,
    base: TextStyle,
    limitPx: Float,
    floorSp: Float,
    measureWeight: FontWeight?,
    measurer: TextMeasurer
): TextStyle {
    // An unspecified base size cannot be stepped down, so the base is returned without measuring.
    if (limitPx <= 0f || base.fontSize.isUnspecified) return base
    var fontSize = base.fontSize
    // Unspecified spacing is treated as zero, so the clamp below has a number to work from.
    var letterSpacing = if (!base.letterSpacing.isUnspecified) base.letterSpacing else 0.sp
    // measureWeight overrides the weight in the returned style as well, not only while measuring.
    var current = base.copy(
        fontSize = fontSize,
        fontWeight = measureWeight ?: base.fontWeight,
        letterSpacing = letterSpacing
    )
    var attempts = 0
    // 48 steps of 0.5sp bound the loop at 24sp of shrinking, even when floorSp sits far below the
    // base.
    while (attempts < 48) {
        // An empty list yields null, which is treated as width zero, so it always fits on the
        // first pass.
        val widest = texts.maxOfOrNull {
            measurer.measure(it, current, softWrap = false, maxLines = 1).size.width.toFloat()
        }
        // Compared in pixels against limitPx; a text exactly at the limit counts as fitting.
        if ((widest ?: 0f) <= limitPx) break
        attempts++
        val nextFont = (fontSize.value - 0.5f).coerceAtLeast(floorSp)
        val nextTrack = (letterSpacing.value - 0.1f).coerceAtLeast(0f)
        // Nothing left to shrink.
        if (nextFont == fontSize.value && nextTrack == letterSpacing.value) return current
        fontSize = nextFont.sp
        letterSpacing = nextTrack.sp
        // Copies from current, so the weight chosen above is kept on every step.
        current = current.copy(fontSize = fontSize, letterSpacing = letterSpacing)
    }
    return current
}

/**
 * Width in pixels of text on a single unwrapped line, remembered per text and style. The Tron
 * header uses it to test whether a fitted title still overflows.
 */
@Composable
fun measuredTextWidth(text: String, style: TextStyle): Float {
    val measurer = rememberTextMeasurer()
    return remember(text, style) {
        measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toFloat()
    }
}

/**
 * Material layout: a status bar spacer, then a row with an optional back button, the brand mark or
 * a fitted title and subtitle, and an actions slot capped at HEADER_CONTROLS_WIDTH. An optional
 * status row and a hairline divider follow.
 */
@Composable
private fun OrdinaryTopAppBar(
    title: String,
    subtitle: String?,
    showBack: Boolean,
    onBack: () -> Unit,
    statusContent: @Composable (() -> Unit)? = null,
    actions: @Composable () -> Unit
) {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val density = LocalDensity.current
    val headerPlan = headerLayoutPlan(title)
    Surface(
        color = MaterialTheme.colorScheme.background,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("whocaller_top_app_bar")
    ) {
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
            Spacer(Modifier.height(statusTop))
            // BoxWithConstraints supplies maxWidth for the fallback estimate used before the name
            // column has reported its size.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val containerWidth: Dp = maxWidth
                // Zero until the name column reports its size; a change recomposes this scope with
                // the real width. The brand branch never reports, so the value stays zero there.
                val nameSlotWidthPx = remember { mutableIntStateOf(0) }
                val leadingGap = if (showBack) 6.dp else 16.dp
                // Measured width, which already excludes the column padding: 200px at density 2
                // is 100dp. Before measuring, it is half the container, which is 180dp on a
                // 360dp screen.
                val nameSlotWidthDp = if (nameSlotWidthPx.intValue > 0) {
                    with(density) {
                        nameSlotWidthPx.intValue.toDp().coerceAtLeast(0.dp)
                    }
                } else {
                    (containerWidth * 0.5f).coerceAtLeast(0.dp)
                }
                // True before the first measurement, so the title gets laid out and measured.
                // Afterwards it is true only when the slot is at least the plan's minimum room.
                val trueScreenRoomReached = nameSlotWidthPx.intValue <= 0 ||
                    with(density) { nameSlotWidthPx.intValue.toDp() } >= headerPlan.nameMinimumRoom
                val titleFloor = 12.dp
                val subtitleFloor = 9.dp
                // The title may wrap to two lines when drawn, but fitting measures a single line.
                // So it shrinks toward the 12dp floor before wrapping is needed.
                val nameTitleStyle = fittedTextStyle(
                    texts = listOf(title),
                    base = MaterialTheme.typography.titleMedium.copy(
                        fontSize = fluid(15.sp, 14.sp, 16.sp),
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.3).sp
                    ),
                    maxWidth = nameSlotWidthDp,
                    minSize = titleFloor
                )
                // A null subtitle is fitted as an empty string, which always fits. The text itself
                // is drawn only when it is not blank.
                val nameSubtitleStyle = fittedTextStyle(
                    texts = listOf(subtitle ?: ""),
                    base = MaterialTheme.typography.bodySmall.copy(
                        fontSize = fluid(11.5.sp)
                    ),
                    maxWidth = nameSlotWidthDp,
                    minSize = subtitleFloor
                )
                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (showBack) {
                            IconButton(
                                onClick = onBack,
                                modifier = Modifier
                                    .size(AppTokens.Layout.touchMin)
                                    .testTag("header_back_button")
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }
                        }
                        // The brand mark takes the weighted slot in place of the title column.
                        if (headerPlan.treatment == HeaderNameTreatment.BRAND) {
                            WhoCallerBrandMark(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = if (showBack) 0.dp else 10.dp, end = 6.dp)
                            )
                        } else {
                            // The size is read after the padding is applied, so the reported width
                            // excludes the start and end padding.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .padding(start = if (showBack) 0.dp else 10.dp, end = 6.dp)
                                    .onSizeChanged { nameSlotWidthPx.intValue = it.width },
                                verticalArrangement = Arrangement.Center
                            ) {
                                // When the title is hidden the column keeps its weight and keeps
                                // reporting its width. The title can therefore return if the slot
                                // grows.
                                if (trueScreenRoomReached) {
                                    Text(
                                        text = title,
                                        style = nameTitleStyle,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        maxLines = 2,
                                        softWrap = true,
                                        overflow = TextOverflow.Clip,
                                        modifier = Modifier.testTag("app_header_title")
                                    )
                                    if (!subtitle.isNullOrBlank()) {
                                        Spacer(Modifier.height(1.dp))
                                        Text(
                                            text = subtitle,
                                            style = nameSubtitleStyle,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            softWrap = false,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                        // Row measures this unweighted box before the weighted name column, so the
                        // name slot gets whatever width the actions leave.
                        Box(
                            modifier = Modifier
                                .widthIn(max = HEADER_CONTROLS_WIDTH)
                                .testTag("header_action_cluster"),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) { actions() }
                        }
                    }
                    // Drawn below the name row only when a status composable is supplied.
                    if (statusContent != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 18.dp, end = 12.dp, bottom = 4.dp)
                                .testTag("header_status_row"),
                            contentAlignment = Alignment.TopStart
                        ) { statusContent() }
                    }
                }
            }
            // Hairline divider, 0.6dp tall, using the outline-variant colour at half alpha.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.6f.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            )
        }
    }
}

/**
 * Only the full product name becomes the console label; a "WhoCaller" title is shown as written.
 */
private fun tronConsoleTitle(title: String): String =
    if (title.trim().equals(APP_NAME_TITLE, ignoreCase = true)) TRON_BRAND_NAME else title

/** A title style is safe for the Tron title text when it carries no brush. */
fun tronTitleStyleIsSafe(style: TextStyle): Boolean = style.brush == null

/**
 * Tron layout: estimates the title and caption slots and fits their text. It then draws a radiant
 * plate holding the title row and control cluster, followed by a readout line and an optional
 * status row. The slot widths reported through onSizeChanged refine the fitted styles on later
 * compositions.
 */
@Composable
private fun TronTopAppBar(
    title: String,
    subtitle: String?,
    showBack: Boolean,
    onBack: () -> Unit,
    updateAvailable: Boolean,
    showUpdateBadge: Boolean,
    onAlarm: (() -> Unit)?,
    onUpdate: (() -> Unit)?,
    onMore: (() -> Unit)?,
    onPersonal: (() -> Unit)?,
    personalSelected: Boolean,
    statusContent: @Composable (() -> Unit)? = null,
    actions: @Composable () -> Unit
) {
    // The top spacer matches the status bar inset, so the plate starts below the status bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val density = LocalDensity.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(TronBackground)
            .testTag("whocaller_top_app_bar")
    ) {
        Spacer(Modifier.height(statusTop))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val containerWidth: Dp = maxWidth
            // Both widths start at zero and are written by onSizeChanged on the title column and
            // on the readout row below.
            val titleSlotWidthPx = remember { mutableIntStateOf(0) }
            val captionSlotWidthPx = remember { mutableIntStateOf(0) }
            // Before the title slot is measured, estimate it from the width
            // left after the control cluster and the back button.
            val leadInset = CONSOLE_NAME_INSET
            val backTouch = if (showBack) AppTokens.Layout.touchMin else 0.dp
            // Measured width minus 8dp, which matches the 4dp start and end padding applied after
            // onSizeChanged, capped at the container minus 34dp. Unmeasured on a 360dp screen with
            // no back button, it is 360 - 234 - 8 = 118dp.
            val titleSlotWidthDp = if (titleSlotWidthPx.intValue > 0) {
                with(density) {
                    (titleSlotWidthPx.intValue.toDp() - leadInset)
                        .coerceAtMost(containerWidth - 34.dp)
                        .coerceAtLeast(0.dp)
                }
            } else {
                (containerWidth - CONSOLE_CLUSTER_RESERVE - backTouch - leadInset)
                    .coerceAtLeast(0.dp)
            }
            // The 14dp inset equals the 6dp and 8dp padding that the readout row applies after
            // reporting its size. Before measuring, the estimate is the full container minus 14dp.
            val captionSlotWidthDp = if (captionSlotWidthPx.intValue > 0) {
                with(density) {
                    (captionSlotWidthPx.intValue.toDp() - CONSOLE_CAPTION_INSET)
                        .coerceAtLeast(0.dp)
                }
            } else {
                (containerWidth - CONSOLE_CAPTION_INSET).coerceAtLeast(0.dp)
            }
            val consoleTitle = tronConsoleTitle(title)
            val titleStyleWithoutMeasuredRoom = TronType.displayName.copy(
                fontSize = fluid(22.sp, 21.sp, 26.sp),
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp
            )
            // The floor is the larger of 12dp scaled by the font scale and 12sp, capped at the
            // base size.
            val titleStyle = fittedTextStyle(
                texts = listOf(consoleTitle),
                base = if (tronTitleStyleIsSafe(titleStyleWithoutMeasuredRoom)) {
                    titleStyleWithoutMeasuredRoom
                } else {
                    TronType.displayName
                },
                maxWidth = titleSlotWidthDp,
                minSize = CONSOLE_NAME_MINIMUM_SIZE,
                floorSp = CONSOLE_NAME_MINIMUM_SP
            )
            // Once measured, the title is drawn only if its fitted width fits the slot. If fitting
            // hit its floor and the title still overflows, the title is left out while the column
            // keeps reporting its width.
            val trueTitleRoomReached = titleSlotWidthPx.intValue <= 0 ||
                measuredTextWidth(consoleTitle, titleStyle) <=
                with(density) { titleSlotWidthDp.toPx() }
            // The subtitle and the fixed caption are fitted to the same readout slot, though
            // ReadoutText draws only one of them.
            val subtitleStyle = TronFittedLabel(
                subtitle ?: "",
                TronType.hudLabel.copy(fontSize = 10.sp, lineHeight = 13.sp),
                captionSlotWidthDp
            )
            // The caption text is fixed, so its fitted size depends only on the slot width,
            // density and font scale.
            val captionStyle = TronFittedLabel(
                "SYS // ENCRYPTED // ACTIVE",
                TronType.hudCaption.copy(
                    fontSize = fluid(9.sp, 8.sp, 10.sp)
                ),
                captionSlotWidthDp
            )

            Box(modifier = Modifier.fillMaxWidth()) {
                val breath = rememberTronRadianceState(true)
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .tronRadiantBloomStack(
                            breath.breath,
                            TronRadiance.deck,
                            TronRadianceAnchor.TopLeft
                        )
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tronRadiantPlate(
                            breath.breath,
                            breath.scan,
                            14.dp,
                            TronSurface.copy(alpha = 0.88f),
                            TronEnergy,
                            TronGoldBright,
                            TronEnergy,
                            true,
                            true,
                            true,
                            TronRadiance.deck
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (showBack) {
                                TronEnergyCapsule(
                                    onClick = onBack,
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Back",
                                    height = 48.dp,
                                    testTag = "header_back_button",
                                    iconSize = 22.dp
                                )
                            }
                            // onSizeChanged sits before the padding, so the reported width
                            // includes the 8dp that titleSlotWidthDp subtracts again.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .onSizeChanged { titleSlotWidthPx.intValue = it.width }
                                    .padding(start = 4.dp, end = 4.dp),
                                verticalArrangement = Arrangement.Center
                            ) {
                                // The energy text receives the fitted style; until the two frames
                                // have passed, that is the floor-sized placeholder.
                                if (trueTitleRoomReached) TronRedBlueEnergyText(
                                    consoleTitle,
                                    Modifier.testTag("app_header_title"),
                                    TronGold,
                                    titleStyle,
                                    TronEnergy,
                                    16.dp
                                )
                            }
                            // This is unweighted, so the Row measures it before the weighted title
                            // column. The title slot therefore receives the width left after the
                            // cluster and the back button.
                            ControlCluster(
                                extraActions = actions,
                                onPersonal = onPersonal,
                                personalSelected = personalSelected,
                                onAlarm = onAlarm,
                                onUpdate = onUpdate,
                                onMore = onMore,
                                updateAvailable = updateAvailable,
                                showUpdateBadge = showUpdateBadge,
                                modifier = Modifier.widthIn(max = HEADER_CONTROLS_WIDTH)
                            )
                        }
                        // Reports its width before padding, so captionSlotWidthDp subtracts the
                        // padding back out.
                        ReadoutText(
                            subtitle = subtitle,
                            subtitleStyle = subtitleStyle,
                            captionStyle = captionStyle,
                            modifier = Modifier
                                .fillMaxWidth()
                                .onSizeChanged { captionSlotWidthPx.intValue = it.width }
                                .padding(start = 6.dp, end = 8.dp)
                        )
                        if (statusContent != null) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 14.dp, end = 14.dp, bottom = 6.dp)
                                    .testTag("header_status_row"),
                                contentAlignment = Alignment.TopStart
                            ) { statusContent() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the subtitle when it has non-blank text; otherwise it shows the fixed caption with a
 * fainter glow. Weight with fill set to false lets the text use up to the row width without being
 * stretched.
 */
@Composable
private fun ReadoutText(
    subtitle: String?,
    subtitleStyle: TextStyle,
    captionStyle: TextStyle,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!subtitle.isNullOrBlank()) {
            TronNeonText(
                subtitle,
                Modifier.weight(1f, fill = false),
                TronTextSecondary,
                TronEnergy,
                subtitleStyle,
                8.dp
            )
        } else {
            TronNeonText(
                "SYS // ENCRYPTED // ACTIVE",
                Modifier
                    .weight(1f, fill = false)
                    .testTag("app_header_tron_caption"),
                TronTextSecondary,
                TronEnergy.copy(alpha = 0.30f),
                captionStyle,
                6.dp
            )
        }
    }
}

/**
 * Chamfered panel holding, in order, the caller's extra actions, then the personal, alarm, update
 * and more capsules. Each capsule is present only when its callback is non-null. A pulsing glow
 * layer, sized to the panel, is drawn behind it.
 */
@Composable
private fun ControlCluster(
    extraActions: @Composable () -> Unit,
    onPersonal: (() -> Unit)?,
    personalSelected: Boolean,
    onAlarm: (() -> Unit)?,
    onUpdate: (() -> Unit)?,
    onMore: (() -> Unit)?,
    updateAvailable: Boolean,
    showUpdateBadge: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        val clusterPulse = rememberTronPulseState(2400)
        // The glow alpha follows the pulse value: 0 gives 0.55 and 1 gives full opacity.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = 0.55f + clusterPulse.value * 0.45f }
                .tronEnergyGlow(TronEnergy, 0.85f)
        )
        Box(
            modifier = Modifier
                .TronChamferSurface(
                    chamfer = 10.dp,
                    fill = TronSurfaceVariant.copy(alpha = 0.62f),
                    stroke = TronGold.copy(alpha = 0.55f),
                    glow = TronEnergy.copy(alpha = 0.32f),
                    glowWidth = 4.dp
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The ordinary layout tags its actions box with the same name, so tests find the
            // cluster under either theme.
            Row(
                modifier = Modifier.testTag("header_action_cluster"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                extraActions()
                // The personal capsule is marked selected according to personalSelected.
                if (onPersonal != null) TronEnergyCapsule(
                    onClick = onPersonal,
                    imageVector = Icons.Filled.Person,
                    contentDescription = "Personal",
                    height = 48.dp,
                    active = personalSelected,
                    testTag = "header_personal_button",
                    iconSize = 24.dp
                )
                if (onAlarm != null) TronEnergyCapsule(
                    onClick = onAlarm,
                    imageVector = Icons.Filled.Alarm,
                    contentDescription = "Alarm",
                    height = 48.dp,
                    testTag = "header_alarm_button",
                    iconSize = 24.dp
                )
                // The Box wraps the capsule so that a badge can be aligned to its top-end corner.
                if (onUpdate != null) Box(contentAlignment = Alignment.TopStart) {
                    TronEnergyCapsule(
                        onClick = onUpdate,
                        imageVector = Icons.Filled.SystemUpdate,
                        contentDescription = "Update",
                        height = 48.dp,
                        active = updateAvailable,
                        testTag = "header_update_button",
                        iconSize = 24.dp
                    )
                    // The badge needs both an available update and showUpdateBadge. With the badge
                    // off, the capsule's selected state still reflects updateAvailable.
                    if (updateAvailable && showUpdateBadge) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(6.dp)
                                .background(TronEnergyBright)
                        )
                    }
                }
                if (onMore != null) {
                    TronEnergyCapsule(
                        onClick = onMore,
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "More options",
                        height = 48.dp,
                        testTag = "header_overflow_button",
                        iconSize = 24.dp
                    )
                }
            }
        }
    }
}

/**
 * Preview at 360 by 64dp. The layout it shows follows WhoCallerThemeStyle, and "Who Calls" takes
 * the screen-name path.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 64)
@Composable
private fun WhoCallerTopAppBarPreview() {
    MaterialTheme {
        WhoCallerTopAppBar(title = "Who Calls", showBack = false, actions = {})
    }
}
