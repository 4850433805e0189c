/*
 * Renders two call-analytics cards in Compose: a list of people with how many of their calls were
 * missed, and a two-week trend of daily call counts. The trend card fills gaps in the daily data
 * to get 14 days and finds the busiest day. It then passes the series to the chart, which draws on
 * a Canvas or shows a message when there were no calls. Styling and colours come from the shared
 * look object and a section hue.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiHueScheme
import com.example.ui.theme.DoomAiSection

/**
 * Draws a heading, then a caption built from the whole summary, then one row per entry in list
 * order; with an empty list only the heading and caption appear.
 */
@Composable
fun hardToReachCardContent(
    look: DoomAiLook,
    hue: DoomAiHue,
    summary: List<HardToReach>,
    theme: DoomAiHueScheme,
    column: ColumnScope
) {
    look.heading("Who you keep missing", hue)
    look.insight(hardToReachCaption(summary), hue)
    summary.forEach { person ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighting the name gives it the leftover width, so the missed-call count at the
            // row's end keeps its natural width on one line.
            Text(
                text = person.name,
                color = theme.text.body,
                style = look.bodyStyle(),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = missedCountLabel(person.missedCalls),
                color = theme.text.caption,
                style = look.bodyStyle(),
                maxLines = 1
            )
        }
    }
}

@Composable
private fun DailyTrendCard(look: DoomAiLook, insights: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    val dailyPoints = insights.insight.days
    // Two weeks of days, with empty days filled in.
    val series = denseDailySeries(dailyPoints, 14)
    // Zero when the series is empty or every day has no calls; the caption is then skipped.
    val maxCalls = series.maxOfOrNull { it.calls } ?: 0
    look.panel(Modifier, hue) {
        look.heading("The shape of your days", hue)
        if (maxCalls > 0) {
            look.insight(dailyTrendCaption(series, maxCalls), hue)
        }
        // The chart finds the same peak again and handles the no-calls case itself.
        DailyTrendChart(look, series, hue)
    }
}

@Composable
private fun DailyTrendChart(
    look: DoomAiLook,
    series: List<DailyPoint>,
    hue: DoomAiHue
) {
    val theme = look.scheme
    val measurer = rememberTextMeasurer()
    val dayStyle = look.chartLabelStyle().copy(color = theme.text.caption)
    val countStyle = look.chartLabelStyle().copy(color = hue.figure, fontWeight = FontWeight.Bold)
    val peak = series.maxOfOrNull { it.calls } ?: 0

    // With no days or no calls there is no chart to draw, so a short message replaces it.
    if (series.isEmpty() || peak <= 0) {
        Text(
            text = "No calls in this period.",
            color = theme.text.caption,
            style = look.bodyStyle(),
        )
        return
    }
    // Keyed on the series, so the spoken description is rebuilt only when the data changes; 14
    // days whose busiest day had 1 call give "A chart of 14 days. The busiest day had 1 call."
    val periodDescription = remember(series) {
        val callNoun = if (peak == 1) "call" else "calls"
        "A chart of ${series.size} days. The busiest day had $peak $callNoun."
    }
    // Fixed at 150 dp high; the drawing itself is passed to dailyTrendChartCanvas along with the
    // peak, both label styles and the draw scope.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .semantics { contentDescription = periodDescription },
        onDraw = { dailyTrendChartCanvas(series, look, hue, measurer, countStyle, peak, dayStyle, this) }
    )
}
