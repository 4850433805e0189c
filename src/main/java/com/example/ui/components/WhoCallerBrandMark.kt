/*
 * Draws the app's wordmark as a single line of bold text sized to fit the width its parent allows.
 * BoxWithConstraints supplies that width and the theme picks the base style. The fitted style is
 * then applied to one Text that also has a width cap and an ellipsis. Tags and a content
 * description let tests and screen readers find the mark.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronText

private const val BRAND_WORDMARK = "WHOCALLER"
private val BRAND_FALLBACK_ROOM = 160.dp
private val BRAND_MINIMUM_WORDMARK_ROOM = 56.dp

/**
 * Only raises small values: 40.dp becomes 56.dp, while 200.dp stays 200.dp.
 */
fun brandWordmarkRoom(room: Dp): Dp = room.coerceAtLeast(BRAND_MINIMUM_WORDMARK_ROOM)

@Composable
fun WhoCallerBrandMark(modifier: Modifier = Modifier) {
    val tron = WhoCallerThemeStyle.isTron()
    BoxWithConstraints(modifier = modifier) {
        // An unbounded parent reports an infinite maxWidth, and then the room is taken as 160.dp.
        val room = maxWidth.takeIf { it.value.isFinite() } ?: BRAND_FALLBACK_ROOM
        val wordmarkRoom = brandWordmarkRoom(room).coerceAtMost(room)
        // Both branches set the same size, weight and 1.2× line height, and only the base typeface
        // changes with the theme.
        val wordmarkStyle = if (tron) {
            TronType.displayName.copy(
                fontSize = AppTokens.Type.titleSm,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTokens.Type.titleSm * 1.2f
            )
        } else {
            MaterialTheme.typography.titleMedium.copy(
                fontSize = AppTokens.Type.titleSm,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTokens.Type.titleSm * 1.2f
            )
        }
        // The single wordmark string is fitted against the room with a 12.sp minimum font size.
        // The returned style is used as-is below.
        val fittedWordmarkStyle = fittedTextStyle(
            texts = listOf(BRAND_WORDMARK),
            base = wordmarkStyle,
            maxWidth = wordmarkRoom,
            minSize = 12.dp,
            floorSp = 12.sp
        )
        Row(
            modifier = Modifier
                .testTag("header_brand_mark")
                .semantics { contentDescription = BRAND_WORDMARK },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Setting one line with an ellipsis and capping the width keeps the text from wrapping
            // or spilling out if the fitted size is still too wide.
            Text(
                text = BRAND_WORDMARK,
                color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                style = fittedWordmarkStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = wordmarkRoom)
                    .testTag("header_brand_wordmark")
            )
        }
    }
}
