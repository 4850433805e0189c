/*
 * Provides Compose helpers for sizing and scrolling. The fluid extensions on Dp and TextUnit
 * default their bounds to a fraction of the base value and delegate to ResponsiveUtils. The
 * modifier overlays a vertical scrollbar computed from a ScrollState, drawn after the content so
 * it sits on top, and draws nothing when the content fits.
 */
package com.example.ui.theme

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Default bounds span 82% to 125% of the receiver, so 16.dp yields a range of 13.12.dp to 20.dp.
 */
@Composable
fun Dp.fluid(min: Dp = this * 0.82f, max: Dp = this * 1.25f): Dp {
    return ResponsiveUtils.fluidDp(min, this, max)
}

/**
 * Bounds are rebuilt as sp from the raw value, so for 20.sp the defaults are 17.sp and 24.sp.
 */
@Composable
fun TextUnit.fluid(min: TextUnit = (this.value * 0.85f).sp, max: TextUnit = (this.value * 1.2f).sp): TextUnit {
    return ResponsiveUtils.fluidSp(min, this, max)
}

/**
 * The same scaling for callers that pass the size as an argument: fluid(12.sp), or with explicit
 * bounds fluid(15.sp, 14.sp, 16.sp).
 */
@Composable
@JvmName("fluidOf")
fun fluid(base: TextUnit, min: TextUnit = (base.value * 0.85f).sp, max: TextUnit = (base.value * 1.2f).sp): TextUnit =
    ResponsiveUtils.fluidSp(min, base, max)

/**
 * Null colors fall back to theme colors at reduced alpha, and composed is needed because
 * MaterialTheme is read during composition.
 */
fun Modifier.drawVerticalScrollbar(
    scrollState: ScrollState,
    width: Dp = 4.dp,
    thumbColor: Color? = null,
    trackColor: Color? = null,
    paddingEnd: Dp = 2.dp
): Modifier = composed {
    val finalThumbColor = thumbColor ?: MaterialTheme.colorScheme.primary.copy(alpha = 0.65f)
    val finalTrackColor = trackColor ?: MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    
    // Remembering on every input hands drawWithContent the same lambda while those inputs stay
    // equal.
    val drawScrollbar: ContentDrawScope.() -> Unit = remember(scrollState, width, paddingEnd, finalTrackColor, finalThumbColor) {
        {
            drawContent()
            val s = scrollState
            if (s.maxValue > 0) {
                // Total content height is the viewport plus the scrollable extent, e.g. a 1000px
                // viewport with maxValue 3000 gives 4000px.
                val contentHeight = size.height + s.maxValue.toFloat()
                val viewHeight = size.height
                val scrollPosition = s.value.toFloat()
                // The thumb takes the viewport's share of the content: 1000/4000*1000 = 250px,
                // kept between 24dp and the full viewport.
                val thumbHeight = (viewHeight / contentHeight * viewHeight).coerceIn(24.dp.toPx(), viewHeight)
                // Scroll fraction maps onto the free track: at value 1500 of 3000,
                // (1500/3000)*(1000-250) = 375px.
                val thumbY = if (s.maxValue > 0) (scrollPosition / s.maxValue.toFloat()) * (viewHeight - thumbHeight) else 0f
                
                val wPx = width.toPx()
                val pePx = paddingEnd.toPx()
                // The bar is right-aligned, inset by paddingEnd from the right edge.
                val xOffset = size.width - wPx - pePx
                
                // A fully transparent track is skipped instead of drawn.
                if (finalTrackColor.alpha > 0f) {
                    drawRoundRect(
                        color = finalTrackColor,
                        topLeft = Offset(xOffset, 0f),
                        size = Size(wPx, viewHeight),
                        cornerRadius = CornerRadius(wPx / 2, wPx / 2)
                    )
                }
                
                // Drawing the thumb after the track paints it on top, and a corner radius of half
                // the width fully rounds its ends.
                drawRoundRect(
                    color = finalThumbColor,
                    topLeft = Offset(xOffset, thumbY),
                    size = Size(wPx, thumbHeight),
                    cornerRadius = CornerRadius(wPx / 2, wPx / 2)
                )
            }
        }
    }
    this.drawWithContent(drawScrollbar)
}

/*
 * Turns the current screen size into scaled and stepped dimensions for Compose layouts. Width
 * divided by a 390dp baseline gives a clamped scale factor, and fluidDp and fluidSp multiply a
 * base size by it and then clamp the result. adaptiveDp and adaptiveSp instead pick one of three
 * values at the 360dp and 600dp breakpoints. The named size tokens are built on fluidDp and
 * re-read LocalConfiguration on every access, so they are only usable during composition.
 */
/**
 * Device-adaptive sizing utilities for the entire app.
 *
 * Usage: `val screenPadding = ResponsiveUtils.screenHorizontalPadding`
 */
object ResponsiveUtils {
    /**
     * Divisor for scaleFactor, so a 390dp-wide screen scales every fluid size by exactly 1.0.
     */
    const val BASELINE_WIDTH_DP = 390f
    const val MIN_PHONE_WIDTH_DP = 320f
    const val MAX_PHONE_WIDTH_DP = 600f

    /** True on phones narrower than 360dp. */
    val isCompact: Boolean @Composable get() = LocalConfiguration.current.screenWidthDp < 360

    /** True on standard phones 360–599dp. */
    val isMedium: Boolean
        @Composable get() = LocalConfiguration.current.screenWidthDp in 360..599

    /** True on tablets or fold-open displays ≥ 600dp. */
    val isExpanded: Boolean @Composable get() = LocalConfiguration.current.screenWidthDp >= 600

    /**
     * Worked values: 320dp gives 0.8205, clamped to 0.82; 390dp gives 1.0; 600dp gives 1.538,
     * clamped to 1.25.
     */
    val scaleFactor: Float
        @Composable get() = (LocalConfiguration.current.screenWidthDp / BASELINE_WIDTH_DP)
            .coerceIn(0.82f, 1.25f)

    /** Scales [baseDp] by [scaleFactor], clamped to [minDp]..[maxDp]. */
    @Composable
    fun fluidDp(minDp: Dp, baseDp: Dp, maxDp: Dp = baseDp * 1.25f): Dp =
        (baseDp * scaleFactor)
            .coerceIn(minDp, maxDp)

    /**
     * Only the raw numbers are scaled and compared, so the result is always sp whatever units the
     * arguments carry. coerceIn throws if minSp exceeds maxSp, and fluidDp has the same
     * precondition. Example: baseSp 16 on a 320dp screen gives 16 × 0.82 = 13.12sp before
     * clamping.
     */
    @Composable
    fun fluidSp(minSp: TextUnit, baseSp: TextUnit, maxSp: TextUnit = (baseSp.value * 1.25f).sp): TextUnit =
        (baseSp.value * scaleFactor)
            .coerceIn(minSp.value, maxSp.value)
            .sp

    /**
     * Picks one of three Dp values by screen width: compact below 360dp,
     * medium below 600dp, expanded otherwise.
     */
    @Composable
    fun adaptiveDp(compact: Dp, medium: Dp, expanded: Dp = medium): Dp {
        // These breakpoints match isCompact, isMedium and isExpanded. Because expanded defaults to
        // medium, widths of 600dp and above reuse the phone value unless one is passed.
        val w = LocalConfiguration.current.screenWidthDp
        return when {
            w < 360 -> compact
            w < 600 -> medium
            else -> expanded
        }
    }

    /**
     * Picks one of three TextUnit values by screen width: compact below 360dp,
     * medium below 600dp, expanded otherwise.
     */
    @Composable
    fun adaptiveSp(compact: TextUnit, medium: TextUnit, expanded: TextUnit = medium): TextUnit {
        // Uses the same thresholds as adaptiveDp, so text and spacing switch tiers at the same
        // widths.
        val w = LocalConfiguration.current.screenWidthDp
        return when {
            w < 360 -> compact
            w < 600 -> medium
            else -> expanded
        }
    }

    // ── Spacing ──────────────────────────────────────────────
    val screenHorizontalPadding: Dp
        /**
         * The scale range is 0.82 to 1.25, so 16dp yields 13.12dp to 20dp here and neither the
         * 12dp nor the 24dp bound ever applies.
         */
        @Composable get() = fluidDp(12.dp, 16.dp, 24.dp)

    val emptyStatePadding: Dp
        @Composable get() = fluidDp(16.dp, 28.dp, 32.dp)

    val sectionVerticalSpacing: Dp
        @Composable get() = fluidDp(8.dp, 12.dp, 16.dp)

    val cardHorizontalPadding: Dp
        @Composable get() = fluidDp(12.dp, 16.dp, 20.dp)

    // ── Hero sections ────────────────────────────────────────
    @Composable
    fun safeHeroHeight(fraction: Float = 0.35f, minHeight: Dp = 160.dp, maxHeight: Dp = 320.dp): Dp {
        // Based on height, not width. An 800dp screen at 0.35 gives 280dp, while a 400dp screen
        // gives 140dp, which is raised to 160dp.
        val screenH = LocalConfiguration.current.screenHeightDp
        val raw = (screenH * fraction).roundToInt().dp
        return raw.coerceIn(minHeight, maxHeight)
    }

    // ── Nav bar / Icons ──────────────────────────────────────
    val callerDockIconSize: Dp
        /**
         * 44 × 0.82 = 36.08, so narrow screens get the 40dp floor.
         */
        @Composable get() = fluidDp(40.dp, 44.dp, 48.dp)

    val navIconSizeUnselected: Dp
        @Composable get() = fluidDp(20.dp, 22.dp, 24.dp)

    val navIconSizeSelected: Dp
        @Composable get() = fluidDp(22.dp, 24.dp, 26.dp)

    val touchTargetMin: Dp
        /**
         * Fixed at 48dp and not scaled by width.
         */
        @Composable get() = 48.dp

    // ── FAB / Buttons ────────────────────────────────────────
    val callerFabSize: Dp
        /**
         * Both bounds act here: 54 × 0.82 = 44.28 is raised to 46dp, and 54 × 1.25 = 67.5 is
         * capped at 60dp.
         */
        @Composable get() = fluidDp(46.dp, 54.dp, 60.dp)

    val callerDualSimFabSize: Dp
        @Composable get() = fluidDp(42.dp, 50.dp, 56.dp)

    val keypadKeySize: Dp
        @Composable get() = fluidDp(44.dp, 52.dp, 58.dp)

    // ── Avatars ──────────────────────────────────────────────
    val avatarSizeSm: Dp
        @Composable get() = fluidDp(28.dp, 34.dp, 40.dp)

    val avatarSizeMd: Dp
        @Composable get() = fluidDp(36.dp, 42.dp, 48.dp)

    val avatarSizeLg: Dp
        /**
         * 64 × 0.82 = 52.48 is raised to 56dp, while the 1.25 cap gives exactly 80dp.
         */
        @Composable get() = fluidDp(56.dp, 64.dp, 80.dp)

    // ── Content icons ────────────────────────────────────────
    val actionIconSize: Dp
        @Composable get() = fluidDp(16.dp, 20.dp, 24.dp)

    val chipIconSize: Dp
        /**
         * 12 × 0.82 = 9.84 is raised to the 10dp floor.
         */
        @Composable get() = fluidDp(10.dp, 12.dp, 14.dp)

    val chipHeight: Dp
        @Composable get() = fluidDp(24.dp, 28.dp, 32.dp)

    // ── Dialog / Sheet ───────────────────────────────────────
    val dialogHorizontalPadding: Dp
        @Composable get() = fluidDp(12.dp, 16.dp, 24.dp)

    // ── Dialer ───────────────────────────────────────────────
    val dialerDisplayHeight: Dp
        @Composable get() = fluidDp(30.dp, 36.dp, 42.dp)

    // ── Empty state specifics ────────────────────────────────
    val emptyStateIconContainer: Dp
        @Composable get() = fluidDp(60.dp, 72.dp, 84.dp)

    val emptyStateIcon: Dp
        @Composable get() = fluidDp(26.dp, 32.dp, 40.dp)

    // ── Button heights ───────────────────────────────────────
    val buttonHeight: Dp @Composable get() = fluidDp(48.dp, 52.dp, 56.dp)
}
