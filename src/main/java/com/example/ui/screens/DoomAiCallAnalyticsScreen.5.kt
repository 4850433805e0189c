/*
 * Builds the call analytics pieces of the screen: a KPI tile and a week-on-week card with a
 * paired-bar chart. WeekOnWeekCard reads a CallTrend and shows a heading, a caption, the chart, an
 * optional colour key and fact rows. The chart composable finds the peak and a spoken summary,
 * then hands drawing to a DrawScope extension that lays out one slot per day. All colours and text
 * styles come from the DoomAiLook passed down from the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection

@Composable
private fun KpiTile(
    look: DoomAiLook,
    data: KpiTileData,
    modifier: Modifier = Modifier,
) {
    // The tile's accent colour is looked up from the data's section, so each tile's figure matches
    // its section colour.
    val hue = look.section(data.section)
    look.tile(modifier = modifier, hue = hue) {
        Text(
            data.label,
            style = look.bodyStyle().copy(fontWeight = FontWeight.Medium),
            color = look.scheme.text.caption,
            maxLines = 2,
        )
        look.figure(
            text = data.value,
            style = look.numberStyle().copy(fontSize = AppTokens.Type.titleLg, fontWeight = FontWeight.Bold),
            hue = hue,
        )
        Text(data.note, style = look.chartLabelStyle(), color = look.scheme.text.caption)
    }
}

@Composable
private fun WeekOnWeekCard(look: DoomAiLook, analytics: CallAnalytics) {
    val trend = analytics.trend
    val hue = look.section(DoomAiSection.TREND)
    // Talking-time rows take the VOLUME section colour, while call-count rows keep the TREND
    // colour.
    val amber = look.section(DoomAiSection.VOLUME)

    look.panel(modifier = Modifier, hue = hue) {
        look.heading("Your last 7 days against the 7 days before", hue = hue)
        look.insight(trendCaption(trend), hue = hue)

        WeekComparisonChart(look, trend)

        // Key for the two bar colours, only when there is a week to compare against.
        if (trend.hasComparison) {
            ChartKeyRow(
                look,
                listOf(
                    "7 days before" to look.soft(DoomAiSection.TREND),
                    "Last 7 days" to hue.core,
                ),
            )
        }

        FactRow(look, "Calls in your last 7 days", trend.currentCalls.toString(), hue)
        // Rows for the earlier week and for the changes appear only when trend.hasComparison is
        // true. The current week's counts always show.
        if (trend.hasComparison) {
            FactRow(look, "Calls in the 7 days before", trend.previousCalls.toString(), hue)
            FactRow(look, "The change in calls", trendChangeLabel(trend), hue)
        }
        FactRow(look, "Time talking in your last 7 days", friendlyMinutes(trend.currentTalkSeconds), amber)
        if (trend.hasComparison) {
            FactRow(look, "The change in talking time", talkChangeLabel(trend), amber)
        }
    }
}

/**
 * Paired bars per day: the 7 days before and the last 7 days.
 */
@Composable
private fun WeekComparisonChart(look: DoomAiLook, trend: CallTrend) {
    val scheme = look.scheme
    val hue = look.section(DoomAiSection.TREND)
    val measurer = rememberTextMeasurer()
    val labelStyle = look.chartLabelStyle().copy(color = scheme.text.caption)
    val current = trend.currentDays
    val previous = trend.previousDays
    // The peak spans both weeks, so both sets of bars share one scale. Either list may be empty,
    // and an empty list counts as 0.
    val peak = maxOf(
        current.maxOfOrNull { it.calls } ?: 0,
        previous.maxOfOrNull { it.calls } ?: 0,
    )
    // Returning here, before the Canvas, keeps the drawing code from dividing by a zero day count
    // or a zero peak. If the last 7 days are empty, this text shows even when the week before had
    // calls.
    if (current.isEmpty() || peak <= 0) {
        Text("No calls in the last 7 days.", style = look.bodyStyle(), color = scheme.text.caption)
        return
    }

    // Spoken summary of the chart for screen readers.
    val summary = remember(current, previous) {
        "A chart of ${current.size} days. The busiest day had $peak " +
            if (peak == 1) "call." else "calls."
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .semantics { contentDescription = summary },
    ) {
        drawWeekComparison(current, previous, measurer, labelStyle, peak, look, hue)
    }
}

private fun DrawScope.drawWeekComparison(
    current: List<TrendDay>,
    previous: List<TrendDay>,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    peak: Int,
    look: DoomAiLook,
    hue: DoomAiHue,
) {
    val scheme = look.scheme
    val count = current.size
    // The top 18 px are kept as headroom above the tallest bar, and the bottom 34 px hold the day
    // labels under the axis.
    val top = 18f
    val bottom = size.height - 34f
    val track = bottom - top
    // The width is split into count equal slots, each shrunk by 1 px on both sides. For example, a
    // width of 700 and a count of 7 give slot 0 as 1 to 99.
    fun slot(index: Int): Pair<Float, Float> {
        val start = index * size.width / count
        val end = (index + 1) * size.width / count
        return start.toFloat() + 1f to end.toFloat() - 1f
    }
    drawLine(scheme.structure.axis, Offset(0f, bottom), Offset(size.width, bottom), strokeWidth = 1f)

    // Two bars to a slot: the 7 days before, then the last 7 days.
    val soft = look.soft(DoomAiSection.TREND)
    // The layout follows the current days. A missing earlier day counts as zero, through
    // getOrNull.
    current.indices.forEach { index ->
        val (from, to) = slot(index)
        // Each bar takes 42% of the slot, and the pair is centred with a 2 px gap. For a 98 px
        // slot starting at 1: room is 41.16, span is 84.32, and start is 7.84.
        val room = (to - from) * 0.42f
        val gap = 2f
        val span = room * 2f + gap
        val start = from + (to - from - span) / 2f
        val previousCalls = previous.getOrNull(index)?.calls ?: 0
        val currentCalls = current[index].calls
        // Bars with zero calls are skipped rather than drawn with zero height.
        if (previousCalls > 0) {
            // Heights scale linearly against the shared peak. For example, a track of 90, 3 calls
            // and a peak of 6 give a 45 px bar.
            val h = track * previousCalls / peak
            drawRoundRect(
                soft,
                topLeft = Offset(start, bottom - h),
                size = Size(room, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
        if (currentCalls > 0) {
            val h = track * currentCalls / peak
            drawRoundRect(
                hue.core,
                topLeft = Offset(start + room + gap, bottom - h),
                size = Size(room, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
        // Each label is measured so it can be centred on the whole slot, 5 px below the axis.
        val label = current[index].label
        val bounds = measurer.measure(label, labelStyle).size
        drawText(
            measurer,
            label,
            style = labelStyle,
            topLeft = Offset(
                x = (from + to - bounds.width) / 2f,
                y = bottom + 5f,
            ),
        )
    }
}
