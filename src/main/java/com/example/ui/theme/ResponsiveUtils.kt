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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
