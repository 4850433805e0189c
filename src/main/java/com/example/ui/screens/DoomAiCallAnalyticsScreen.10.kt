/*
 * Builds two private row layouts for the call analytics screen: a channel row pairing a colored
 * dot, name and count with a bar scaled against the largest channel, and a label-value fact row.
 * Both draw labels in the look's body style with caption color and numbers as bold figures, so
 * stacked rows line up alike.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection

@Composable
private fun ChannelRow(
    look: DoomAiLook,
    name: String,
    count: Int,
    maxCount: Int,
    section: DoomAiSection,
    inverted: Boolean = false
) {
    val sc = look.scheme
    val acc = look.section(section)
    // The dot and the filled bar share one color, the section's soft tint when inverted and
    // otherwise its core accent, while the count figure always uses the full accent.
    val barFill = if (inverted) look.soft(section) else acc.core
    Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.size(10.dp).background(barFill, CircleShape))
            // Weight 1f lets the name take the leftover width, pushing the count to the row's end,
            // and maxLines = 1 keeps long names from growing the row.
            Text(
                name,
                Modifier.weight(1f).padding(start = AppTokens.Spacing.sm),
                style = look.bodyStyle(),
                color = sc.text.caption,
                maxLines = 1,
            )
            look.figure(count.toString(), look.bodyStyle().copy(fontWeight = FontWeight.Bold), acc)
        }
        // The outer box is the full-width track, and the inner box is drawn over it from the start
        // edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(sc.track, AppShape.pill),
        ) {
            // Share of this channel relative to the largest one; empty bar when there is no maximum.
            val frac = if (maxCount > 0) count.toFloat() / maxCount.toFloat() else 0f
            // For example, count 3 with maxCount 12 gives frac 0.25, which fills a quarter of the
            // track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(frac)
                    .height(6.dp)
                    .background(barFill, AppShape.pill),
            )
        }
    }
}

/**
 * Unlike ChannelRow, the value is colored from a hue passed in directly instead of a section, and
 * there is no dot or bar.
 */
@Composable
private fun FactRow(look: DoomAiLook, label: String, value: String, hue: DoomAiHue) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = look.bodyStyle(), color = look.scheme.text.caption)
        look.figure(value, look.bodyStyle().copy(fontWeight = FontWeight.Bold), hue)
    }
}
