/*
 * Draws the timing and outcome cards of a call analytics screen with Compose, all reading one
 * CallAnalytics value and styled through a shared DoomAiLook. DailyTrendChart takes the per-day
 * counts and hands canvas work to drawDailyTrend, which scales each day against the busiest one to
 * draw a filled line, dots, a peak label and three axis labels. The hour and weekday cards turn
 * analytics fields into caption text and pass their count lists to ColumnChart. AnswerCard shows
 * pickup speed and call times, and the dp constants at the end set the trend chart's padding and
 * dot sizes.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection

@Composable
private fun DailyTrendChart(look: DoomAiLook, analytics: CallAnalytics) {
    val points = analytics.perDay
    // An empty list draws nothing, which also keeps count above zero for the slot width in
    // drawDailyTrend.
    if (points.isEmpty()) return
    val hue = look.section(DoomAiSection.TIMING)
    val measurer = rememberTextMeasurer()
    // The busiest day's count is the top of the vertical scale, so that day reaches the full plot
    // height.
    val maxCalls = points.maxOf { it.calls }
    val style = TextStyle(color = look.palette.white, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    val axisStyle = TextStyle(color = look.palette.text, fontSize = 10.sp)

    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
        drawDailyTrend(points, look, hue, measurer, style, maxCalls, axisStyle)
    }
}

private fun DrawScope.drawDailyTrend(
    points: List<DailyPoint>,
    look: DoomAiLook,
    hue: DoomAiHue,
    measurer: TextMeasurer,
    style: TextStyle,
    maxCalls: Int,
    axisStyle: TextStyle,
) {
    val count = points.size
    val topPad = PAD_TOP.dp.toPx()
    val bottomPad = PAD_BOTTOM.dp.toPx()
    // The baseline sits PAD_TOP dp above the canvas bottom, and full height ends PAD_BOTTOM dp
    // below the top. On the 140dp canvas the baseline is at 125dp and plotHeight is 107dp, so a
    // day with half the peak calls sits at 71.5dp.
    val baseline = size.height - topPad
    // The 1px floor keeps the height positive on a canvas shorter than both pads.
    val plotHeight = (baseline - bottomPad).coerceAtLeast(1f)
    // Each day gets an equal-width slot; with 7 days on 350px each slot is 50px and the first
    // point sits at x = 25.
    val slot = size.width / count

    // Centre of the day's slot, raised in proportion to its share of the busiest day.
    fun pointAt(index: Int): Offset = Offset(
        x = index * slot + slot / 2f,
        y = baseline - points[index].calls.toFloat() / maxCalls * plotHeight,
    )

    // A soft fill under the line.
    val fill = Path().apply {
        // The fill starts on the baseline under the first point, follows every point, then drops
        // to the baseline under the last point so close() seals the area.
        moveTo(pointAt(0).x, baseline)
        points.indices.forEach { i -> lineTo(pointAt(i).x, pointAt(i).y) }
        lineTo(pointAt(count - 1).x, baseline)
        close()
    }
    drawPath(fill, look.soft(DoomAiSection.TIMING))

    val stroke = Path().apply {
        points.indices.forEach { i ->
            val p = pointAt(i)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
    }
    drawPath(stroke, hue.core, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))

    // With ties, the earliest busiest day is the one marked with the larger dot and the value
    // label.
    val peakIndex = points.indexOfFirst { it.calls == maxCalls }
    points.indices.forEach { i ->
        val p = pointAt(i)
        val dot = if (i == peakIndex) PEAK_DOT_DP.dp else DOT_DP.dp
        drawCircle(hue.core, radius = dot.toPx(), center = p)
    }
    if (peakIndex >= 0) {
        val p = pointAt(peakIndex)
        // The label is lifted above the peak dot and clamped at 0 so a full-height peak keeps its
        // label on the canvas.
        drawValue(measurer, style, maxCalls.toString(), p.x, (p.y - VALUE_LIFT_DP.dp.toPx()).coerceAtLeast(0f))
    }
    // Labels go on the first, middle and last day. distinct() drops repeats, so 1 day gives [0], 2
    // days give [0, 1] and 5 days give [0, 2, 4]. The x matches pointAt, so each label centres
    // under its dot.
    val ticks = listOf(0, (count / 2), count - 1).distinct().map { i ->
        (i * slot + slot / 2f) to dayLabel(points[i].dayStartMillis)
    }
    // Axis text starts AXIS_TOP dp below the baseline, inside the strip the top pad leaves at the
    // bottom.
    drawAxis(measurer, axisStyle, ticks, AXIS_TOP.dp.toPx() + baseline)
}

@Composable
private fun HourOfDayCard(look: DoomAiLook, analytics: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    val busiest = analytics.busiestHour
    val partColour = look.part(DoomAiSection.TIMING)
    look.panel(Modifier, hue) {
        look.heading("When your calls come in", hue)
        look.insight(
            busiestHourCaption(analytics.busiestHour, analytics.busiestHourCalls) + "\n" +
                quietestHourCaption(analytics.quietestHour, analytics.quietestHourCalls),
            hue,
        )
        // Each hour index is turned into its label. Indices 0, 6, 12 and 18 go in as ticks, and
        // the busiest hour is highlighted.
        val counts = analytics.perHour
        ColumnChart(
            look,
            values = counts,
            labels = counts.indices.map(::hourLabel),
            ticks = listOf(0, 6, 12, 18),
            colours = listOf(partColour),
            color = partColour.soft,
            highlight = busiest,
        )
    }
}

@Composable
private fun WeekdayChartCard(look: DoomAiLook, analytics: CallAnalytics) {
    val hue = look.section(DoomAiSection.TIMING)
    look.panel(Modifier, hue) {
        look.heading("The days you talk most", hue)
        val busiest = analytics.busiestWeekday
        look.insight(
            busiestWeekdayCaption(busiest, analytics.perWeekday.getOrElse(busiest) { 0 }) + "\n" +
                quietestWeekdayCaption(analytics.quietestWeekday, analytics.quietestWeekdayCalls),
            hue,
        )
        val counts = analytics.perWeekday
        ColumnChart(
            look,
            values = counts,
            labels = WEEKDAY_NAMES,
            ticks = WEEKDAY_NAMES.indices.toList(),
            colours = look.series,
        )
    }
}

// Whether anyone is answering, and how quickly.
@Composable
private fun AnswerCard(look: DoomAiLook, analytics: CallAnalytics) {
    val speed = analytics.insight
    val hue = look.section(DoomAiSection.OUTCOME)
    look.panel(Modifier, hue) {
        look.heading("When people pick up", hue)
        look.insight(firstResponseCaption(speed.firstResponseMinutes), hue)
        look.insight(
            bestHourCaption(speed.rings) + "\n" + worstHourCaption(speed.rings),
            hue,
        )
        FactRow(look, "A picked-up call ran for", talkTime(speed.averageAnsweredSeconds), hue)
        // A timestamp of 0 or less hides its row instead of showing a date.
        if (speed.firstCallAtMillis > 0L) {
            FactRow(look, "Your first call", momentLabel(speed.firstCallAtMillis), hue)
        }
        if (speed.lastCallAtMillis > 0L) {
            FactRow(look, "Your last call", momentLabel(speed.lastCallAtMillis), hue)
        }
    }
}

/**
 * All these values are read as dp and turned into pixels with toPx() in drawDailyTrend.
 */
private const val PAD_TOP = 15
private const val PAD_BOTTOM = 18
private const val VALUE_LIFT_DP = 16
private const val DOT_DP = 3
private const val PEAK_DOT_DP = 5
private const val AXIS_TOP = 2
