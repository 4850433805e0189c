/*
 * Shows a call number as glowing display text sized to fit its container, switching to red when
 * flashRed is set. fittedCallNumberSize picks a font size from the measured width. TronCallNumber
 * estimates how many lines the text wraps to and pads the text block vertically by that amount. It
 * then stacks a pulsing, softly blurred glow layer under a crisp top layer.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronType
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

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
