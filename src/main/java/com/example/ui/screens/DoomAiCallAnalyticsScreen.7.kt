/*
 * Draws the caller panels of a call-analytics screen: a ranked caller list with bars scaled
 * against the busiest caller, and a card of hard-to-reach callers with their attempt counts.
 * CallerSection chooses a section hue, wraps its content in the look's panel, and either shows a
 * notice or hands each caller to CallerRow with a rank. HardToReachCard reads the hard-to-reach
 * list from the analytics insight and renders it the same way. All colours, text styles and shapes
 * come from the DoomAiLook passed down, and no state is kept here.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection

@Composable
private fun CallerSection(look: DoomAiLook, title: String, callers: List<CallerSummary>, affinity: Boolean) {
    val scheme = look.scheme
    // The affinity flag picks both the hue (CALLERS when true, USAGE otherwise) and the wording of
    // the empty-list notice, so one composable serves two panels.
    val hue = look.section(
        if (affinity) DoomAiSection.CALLERS else DoomAiSection.USAGE,
    )
    look.panel(Modifier, hue) {
        look.kicker(title, scheme.text.heading, kickerOverline(), leading = hue.core)
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        if (callers.isEmpty()) {
            look.notice(if (affinity) "No repeat callers yet." else "No caller data yet.", hue = hue)
        } else {
            // Computed only in the non-empty branch because maxOf throws on an empty list; it
            // becomes the denominator for every bar in this section.
            val maxCount = callers.maxOf { it.callCount }
            Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md)) {
                // Ranks are index + 1, so the first caller shows 1; rows keep the list's own
                // order, with no sorting here.
                callers.forEachIndexed { index, caller ->
                    CallerRow(look, caller, maxCount, hue, index + 1)
                }
            }
        }
    }
}

@Composable
private fun CallerRow(
    look: DoomAiLook,
    summary: CallerSummary,
    maxCount: Int,
    hue: DoomAiHue,
    position: Int,
) {
    val scheme = look.scheme
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 18dp width keeps every name and bar starting at the same x position whatever
        // the rank.
        Text(
            text = position.toString(),
            color = scheme.text.caption,
            style = look.bodyStyle(),
            maxLines = 1,
            modifier = Modifier.width(18.dp),
        )
        // Weight 1 gives the name and bar whatever width remains after the rank and the right-hand
        // figures.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            Text(
                text = summary.name,
                color = scheme.text.body,
                style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
            )
            // The outer box is the full-width grey track and the inner box is the filled part;
            // with callCount 3 and maxCount 12 the fill spans 0.25 of the track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(scheme.track, AppShape.pill),
            ) {
                // Bar length relative to the busiest caller
                Box(
                    Modifier
                        .fillMaxWidth(fraction = summary.callCount.toFloat() / maxCount)
                        .height(6.dp)
                        .background(hue.core, AppShape.pill),
                )
            }
        }
        // The right column stacks the call-count figure over the talk-time caption, aligned to the
        // end edge.
        Column(
            Modifier.padding(start = AppTokens.Spacing.sm),
            horizontalAlignment = Alignment.End,
        ) {
            look.figure(
                callCountLabel(summary.callCount),
                look.bodyStyle().copy(fontWeight = FontWeight.Bold),
                hue,
            )
            Text(
                text = talkTime(summary.totalSeconds),
                color = scheme.text.caption,
                style = look.bodyStyle(),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HardToReachCard(look: DoomAiLook, analytics: CallAnalytics) {
    val scheme = look.scheme
    val ongoing = analytics.insight.hardToReach
    val hue = look.section(DoomAiSection.CALLERS)
    // The content label lets the empty case return from the panel lambda alone, so the panel and
    // heading still render.
    look.panel(Modifier, hue) content@{
        look.kicker("Hard to reach", scheme.text.heading, kickerOverline(), leading = hue.core)
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        if (ongoing.isEmpty()) {
            Text(
                text = "None — every caller is getting results.",
                color = scheme.text.caption,
                style = look.bodyStyle(),
            )
            return@content
        }
        // The card applies no threshold itself; it lists hardToReach exactly as the analytics
        // supply it.
        Text(
            text = "Callers you keep reaching without a result (3 or more no-answer / busy).",
            color = scheme.text.caption,
            style = look.bodyStyle(),
        )
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md)) {
            ongoing.forEach { caller ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Weight with a single ellipsized line keeps long names from pushing the
                    // attempts figure off the row.
                    Text(
                        text = caller.name,
                        color = scheme.text.body,
                        style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    look.figure(
                        attemptsLabel(caller.attempts),
                        look.bodyStyle().copy(fontWeight = FontWeight.Bold),
                        hue,
                    )
                }
            }
        }
    }
}
