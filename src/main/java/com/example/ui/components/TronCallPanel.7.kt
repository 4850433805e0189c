/*
 * Renders a toggle row with a thin framed strip holding a chevron, above a row with a small framed
 * square and a label. It keeps no state; the caller passes expanded and must flip it in onClick.
 * The chevron, its spoken description and the label all follow that flag.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import kotlin.math.min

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
                        drawPath(path, color = tronGold.copy(alpha = 0.12f))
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
