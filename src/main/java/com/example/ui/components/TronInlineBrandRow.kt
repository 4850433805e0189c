/*
 * Lays out one full-width brand row: a weighted BoxWithConstraints takes whatever width the
 * trailing slot leaves, fittedTextStyle shrinks the title style to that width with a 12 sp floor,
 * and a one-line clipped Text draws the title. In a Row, weighted children are measured after
 * unweighted ones, so trailing() keeps its natural width and the title adapts to the rest.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.TronText

/**
 * A full-width inline brand row: the title on the leading side with the trailing slot
 * after it.
 *
 * The title claims every width the trailing slot leaves free and is sized down until it
 * fits on one line; it never wraps and is clipped rather than pushing the trailing slot away.
 *
 * @param title the brand string to render.
 * @param modifier applied to the full-width row.
 * @param style the display-name style; sized down from there until [title] fits.
 * @param color the title color; defaults to the neutral readout.
 * @param tag the row's test-tag.
 * @param trailing the slot placed after the title.
 */
@Composable
fun TronInlineBrandRow(
    title: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TronType.displayName,
    color: Color = TronText,
    tag: String = "tron_inline_brand_row",
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the box only the width left after trailing() is measured; clipToBounds
        // hides whatever still overflows once the style hits its minimum size.
        BoxWithConstraints(modifier = Modifier.weight(1f).clipToBounds()) {
            // An unbounded width is treated as no width at all.
            val fitWidth = if (maxWidth.value.isFinite()) maxWidth else 0.dp
            // A 12.dp minimum size, with a 12.sp floor.
            val fitted = fittedTextStyle(
                texts = listOf(title),
                base = style,
                maxWidth = fitWidth,
                minSize = 12.dp,
                floorSp = 12.sp,
            )
            // maxLines 1 with softWrap off keeps the title on one line, and Clip cuts it at the
            // box edge with no ellipsis.
            Text(
                text = title,
                color = color,
                style = fitted,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                modifier = Modifier.testTag("tron_inline_brand_title"),
            )
        }
        // Called after the box in the same RowScope, so it sits at the trailing end and may use
        // that scope's weight or align.
        trailing()
    }
}
