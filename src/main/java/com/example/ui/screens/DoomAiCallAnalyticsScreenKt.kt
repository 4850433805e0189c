/*
 * Composables that draw a call-analytics screen as themed cards: KPI tiles, a per-day stacked bar
 * chart, a week-over-week comparison, an outcome mix bar, fact rows, a hardest-to-reach list, hour
 * and weekday charts, and a WhatsApp channel summary. Data flows one way. The caller passes a
 * DoomAiLook palette plus precomputed CallAnalytics, CallTrend or ChannelSummary values, and each
 * card only reads fields and formats them. Zero or empty inputs either hide a chart or show "—"
 * instead of a figure. DatePickerHost is the only piece with a side effect: it opens the platform
 * dialog while its show flag is true and reports the result through callbacks. The caller owns
 * that flag and must clear it in onDismiss.
 */
package com.example.ui.screens

import android.app.DatePickerDialog
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DoomAiDivider
import com.example.ui.theme.DoomAiHue
import com.example.ui.theme.DoomAiSection
import com.example.util.WhatsAppCallTracker
import java.util.Calendar

/**
 * Render one stacked bar per day, split into connected / answered /
 * missed parts, with a legend below naming the parts in use.
 */
@Composable
private fun DailyTrendChart(look: DoomAiLook, points: List<DailyPoint>, hue: DoomAiHue) {
    // With no points, nothing is drawn at all, not even the legend.
    if (points.isEmpty()) return
    // The tallest day sets the scale, and the floor of 1 keeps the division below from dividing by
    // zero when every total is 0.
    val max = points.maxOfOrNull { it.total }?.coerceAtLeast(1) ?: 1
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.fillMaxWidth().height(140.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Bars are laid out in list order with equal weights, so each day gets the same width
            // however many points there are.
            points.forEachIndexed { i, p ->
                val fraction = p.total.toFloat() / max
                // Bars scale to at most 110dp and never drop below 4dp. For example, with max 5, a
                // total of 2 gives a fraction of 0.4 and a height of 44dp, while a total of 0
                // still shows a 4dp stub.
                val height = (110.dp * fraction).coerceAtLeast(4.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom
                ) {
                    // The count label is left blank for an empty day so zero days carry no "0"
                    // above their stub.
                    Text(
                        if (p.total > 0) p.total.toString() else "",
                        color = look.inkSoft,
                        fontSize = 10.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // Segmented stack — each part draws its own coloured
                    // block, sized by its share of the day's total.
                    val parts = listOf(
                        look.mintSoft to p.connected,
                        look.cyanSoft to p.answered,
                        look.redSoft to p.missed
                    )
                    // The outer column fixes the bar's height and clips the rounded corners. The
                    // coloured parts stack from the bottom in connected, answered, missed order.
                    Column(
                        modifier = Modifier
                            .height(height)
                            .fillMaxWidth(0.7f)
                            .clip(RoundedCornerShape(6.dp)),
                        verticalArrangement = Arrangement.Bottom
                    ) {
                        parts.forEach { (colour, count) ->
                            if (count > 0 && p.total > 0) {
                                // The share of the day's total sets the part's height. For
                                // example, 3 connected out of a total of 4 fills 0.75 of the
                                // height.
                                val partFraction =
                                    count.toFloat() / p.total.toFloat()
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(height * partFraction)
                                        .background(colour)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Day labels come from the position in the list (D1, D2, …), not from calendar
                    // dates.
                    Text(
                        "D${i + 1}",
                        color = look.inkSoft,
                        fontSize = 10.sp
                    )
                }
            }
        }
        // Legend — only colour-used categories.
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(start = 4.dp)
        ) {
            // Each legend entry appears only if at least one day has a nonzero count for that
            // part, so the legend matches the colours actually drawn.
            if (points.any { it.connected > 0 }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(look.mintSoft)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Connected", color = look.inkSoft, fontSize = 10.sp)
                }
            }
            if (points.any { it.answered > 0 }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(look.cyanSoft)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Answered", color = look.inkSoft, fontSize = 10.sp)
                }
            }
            if (points.any { it.missed > 0 }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(look.redSoft)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Missed", color = look.inkSoft, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun DateRow(look: DoomAiLook, label: String, value: String, onClick: () -> Unit) {
    // Modifier order matters here. Clip comes first so the border, background and ripple share the
    // rounded shape, and clickable sits before padding so the padded area is part of the touch
    // target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, look.rule.copy(alpha = 0.50f), RoundedCornerShape(10.dp))
            .background(look.panelHi)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = look.inkMute,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp
        )
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            color = look.ink,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shows the platform date picker while [show] is true. The picked day
 * is reported at noon local time.
 */
@Composable
private fun DatePickerHost(
    show: Boolean,
    initialMillis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is read during composition and captured by the effect below to build the dialog.
    val context = LocalContext.current
    // The effect is keyed only on show. The dialog is built when show becomes true and torn down
    // when it becomes false or the host leaves composition. Changes to initialMillis or the
    // callbacks while the dialog is open are not picked up.
    DisposableEffect(show) {
        // When show is false, the effect registers a no-op dispose so the key can flip back to
        // true later and open a fresh dialog.
        if (!show) {
            return@DisposableEffect onDispose { }
        }
        // The start date comes from initialMillis read in the default time zone.
        val initial = Calendar.getInstance()
        initial.timeInMillis = initialMillis
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val picked = Calendar.getInstance()
                picked.set(Calendar.YEAR, year)
                // Calendar months are zero-based, and DatePickerDialog reports them the same way,
                // so the value is passed through unchanged.
                picked.set(Calendar.MONTH, month)
                picked.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The picked day is pinned to 12:00:00.000 local time. The reported instant then
                // sits in the middle of the chosen calendar day instead of carrying over the
                // current time of day.
                picked.set(Calendar.HOUR_OF_DAY, 12)
                picked.set(Calendar.MINUTE, 0)
                picked.set(Calendar.SECOND, 0)
                picked.set(Calendar.MILLISECOND, 0)
                onPicked(picked.timeInMillis)
            },
            initial.get(Calendar.YEAR),
            initial.get(Calendar.MONTH),
            initial.get(Calendar.DAY_OF_MONTH)
        )
        // In Android's Dialog, a cancel fires the cancel listener and then the dismiss listener,
        // and a confirmed pick also ends in a dismiss. onDismiss can therefore run more than once
        // per dialog and must cope with repeat calls.
        dialog.setOnDismissListener { onDismiss() }
        dialog.setOnCancelListener { onDismiss() }
        dialog.show()
        // Disposal dismisses the dialog, which fires the dismiss listener and calls onDismiss.
        onDispose { dialog.dismiss() }
    }
}

@Composable
private fun KpiBand(look: DoomAiLook, analytics: CallAnalytics) {
    // Six tiles in three rows of two. Each tile takes weight 1, so both tiles in a row share the
    // width equally.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The subtitle strings are fixed text; only the value and accent colour come from
            // analytics and the look.
            KpiTile(
                look = look,
                data = KpiTileData("TOTAL CALLS", analytics.total.toString(), "this range", look.ink),
                modifier = Modifier.weight(1f)
            )
            KpiTile(
                look = look,
                data = KpiTileData("ANSWER RATE", "${analytics.answerRatePct}%", "rings → picked up", look.mint),
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            KpiTile(
                look = look,
                data = KpiTileData("MISSED", analytics.missedCount.toString(), "${analytics.missedPct}%", look.red),
                modifier = Modifier.weight(1f)
            )
            KpiTile(
                look = look,
                data = KpiTileData("AVG TALK", formatTalkTime(analytics.avgConnectedSeconds), "per call", look.yellow),
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            KpiTile(
                look = look,
                data = KpiTileData(
                    label = "TOTAL TALK",
                    value = formatTalkTime(analytics.totalConnectedSeconds),
                    sub = "in range",
                    accent = look.orange
                ),
                modifier = Modifier.weight(1f)
            )
            // The raw-seconds figure is shortened by dropping its last three digits, with no
            // rounding. For example, 12999 becomes "12k", while 999 stays "999".
            KpiTile(
                look = look,
                data = KpiTileData(
                    label = "SECONDS",
                    value = analytics.totalConnectedSeconds.toString().let { secs ->
                        if (secs.length > 3) "${secs.substring(0, secs.length - 3)}k" else secs
                    },
                    sub = "raw seconds",
                    accent = look.cyan
                ),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun KpiTile(look: DoomAiLook, data: KpiTileData, modifier: Modifier = Modifier) {
    // The accent colour animates when data.accent changes. The label only names the animation for
    // tooling and has no effect on the result.
    val accentTint by animateColorAsState(targetValue = data.accent, label = "kpi-${data.label}")
    // The caller's modifier, usually a row weight, is applied first, ahead of the tile's own clip,
    // border and padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, look.rule.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .background(look.panel)
            .padding(horizontal = 12.dp, vertical = 14.dp)
    ) {
        // Uppercase label — mono, tight letter-pack.
        Text(
            data.label,
            color = look.inkMute,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp
        )
        Spacer(Modifier.height(6.dp))
        // Big mono number.
        Text(
            data.value,
            color = accentTint,
            fontSize = 26.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(2.dp))
        Text(
            data.sub,
            color = look.inkSoft,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace
        )
        // Coloured accent bar at the bottom of the tile.
        Spacer(Modifier.height(8.dp))
        // The bottom bar uses the same animated tint at half alpha, so it changes colour together
        // with the number.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(accentTint.copy(alpha = 0.5f))
        )
    }
}

/**
 * Week-over-week comparison chart. Shows calls this week vs
 * last week with a trend arrow + delta, plus side-by-side
 * 7-day mini-bars. When last week is zero the delta is left out.
 */
@Composable
private fun WeekComparisonChart(look: DoomAiLook, trend: CallTrend) {
    // This early return also protects maxOf below, which throws on an empty list.
    if (trend.daily.isEmpty()) return
    // The scale is taken over every entry in trend.daily, with a floor of 1 to avoid division by
    // zero.
    val maxFrom = trend.daily.maxOf { it.total }.coerceAtLeast(1)
    // The spoken description mirrors the visible header. When last week's total is 0, the
    // percentage is replaced by "No comparison yet."
    val a11y = "This week vs last week. This week ${trend.weekTotal} calls, " +
        "last week ${trend.prevWeekTotal} calls. " +
        if (trend.prevWeekTotal == 0) "No comparison yet."
        else "${trend.weekDeltaPct}% change, trend ${trend.weekTrend}."
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, look.cyan.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .background(look.panelHi)
            .padding(12.dp)
            .semantics { contentDescription = a11y },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Top row: trend arrow + delta percentage.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both when blocks are expressions over WeekTrend, so they must be exhaustive. A new
            // trend value will not compile until both the glyph and the colour are given.
            val trendLabel = when (trend.weekTrend) {
                WeekTrend.Up -> "▲"
                WeekTrend.Down -> "▼"
                WeekTrend.Flat -> "▬"
            }
            val trendColor = when (trend.weekTrend) {
                WeekTrend.Up -> look.mint
                WeekTrend.Down -> look.red
                WeekTrend.Flat -> look.inkMute
            }
            Text(trendLabel, color = trendColor, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(8.dp))
            // Like the description, the header adds the delta only when last week's total is
            // nonzero.
            Text(
                text = "This week ${trend.weekTotal} calls vs last ${trend.prevWeekTotal}" +
                    if (trend.prevWeekTotal == 0) "" else " — ${trend.weekDeltaPct}% change",
                color = look.ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Side-by-side columns: last week (dim), this week (cyan).
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.fillMaxWidth().height(80.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Seven slots, D1 to D7. Each slot shows a pair of bars.
            for (i in 1..7) {
                // getOrNull returns null for any index outside the list, and the elvis operator
                // turns that into 0.
                val lastW = trend.daily.getOrNull(i + 6)?.total ?: 0
                // The current-week bars read daily entries 0 to 6 in order.
                val thisW = trend.daily.getOrNull(i - 1)?.total ?: 0
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom
                ) {
                    // Each bar is 60f × total ÷ maxFrom dp tall with a 3dp floor. For example, a
                    // total of 5 against a maxFrom of 10 gives 30dp.
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Last week — dim muted bar.
                        Box(
                            modifier = Modifier
                                .size(width = 6.dp, height = (60f * lastW / maxFrom).dp.coerceAtLeast(3.dp))
                                .clip(RoundedCornerShape(2.dp))
                                .background(look.inkMute.copy(alpha = 0.35f))
                        )
                        // This week — brighter cyan.
                        Box(
                            modifier = Modifier
                                .size(width = 6.dp, height = (60f * thisW / maxFrom).dp.coerceAtLeast(3.dp))
                                .clip(RoundedCornerShape(2.dp))
                                .background(look.cyan)
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "D$i",
                        color = look.inkSoft,
                        fontSize = 8.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
        // Legend.
        Text(
            "Last week vs this week — daily totals side by side",
            color = look.inkMute,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun OutcomeMixCard(look: DoomAiLook, analytics: CallAnalytics) {
    // The slices are rebuilt only when analytics changes. look is not a key, so slice colours
    // follow the look in use when analytics last changed.
    val slices = remember(analytics) {
        // The answered count is computed as connected minus errors, floored at 0. For
        // example, 10 connected and 2 errors gives 8.
        val answered = (analytics.connectedCount - analytics.errorCount)
            .coerceAtLeast(0)
        listOf(
            MixSlice("Answered", answered, look.mint),
            MixSlice("Missed", analytics.missedCount, look.red),
            MixSlice("Errors", analytics.errorCount, look.orange)
        )
    }
    DoomAiSection("Outcome mix", look = look) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stacked horizontal bar — width proportional to share.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, look.rule.copy(alpha = 0.5f), RoundedCornerShape(10.dp)),
            ) {
                // Zero-percent slices are skipped, so the bar holds only visible segments and
                // their weights decide their widths.
                slices.filter { it.percent > 0 }.forEach { slice ->
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(slice.weight())
                            .background(slice.color),
                        contentAlignment = Alignment.Center
                    ) {
                        // The percent text is drawn only for slices of at least 14%, which leaves
                        // narrow segments unlabeled.
                        if (slice.percent >= 14) {
                            Text(
                                "${slice.percent}%",
                                color = Color.Black,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
            // Legend rows — small colour swatch + label + count + share.
            slices.forEachIndexed { i, slice -> MixLegendRow(look, slice, i) }
        }
    }
}

/**
 * Compose requires row weights to be positive, so a slice with no share falls back to 0.001
 * instead of 0.
 */
private fun MixSlice.weight(): Float = if (percent <= 0) 0.001f else percent.toFloat()

@Composable
private fun MixLegendRow(look: DoomAiLook, slice: MixSlice, index: Int) {
    // In this row the swatch and label sit on the left. The weighted spacer pushes the count and
    // percent to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(width = 14.dp, height = 8.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(slice.color)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            slice.label,
            color = look.inkSoft,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
        Text(
            "${slice.count}",
            color = look.ink,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "${slice.percent}%",
            color = slice.color,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun OutcomeFactsCard(look: DoomAiLook, analytics: CallAnalytics, peakDayLabel: String) {
    DoomAiSection("What happened", look = look) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FactRow(
                look = look,
                label = "Calls XLA picked up",
                value = if (analytics.total == 0) "—" else "${analytics.connectedCount} of ${analytics.total} (${analytics.answerRatePct}%)",
                hue = DoomAiHue.Mint
            )
            FactRow(
                look = look,
                label = "Missed",
                value = "${analytics.missedCount} (${analytics.missedPct}%)",
                hue = DoomAiHue.Red
            )
            FactRow(
                look = look,
                label = "Talk time in range",
                value = analytics.totalConnectedLabel,
                hue = DoomAiHue.Yellow
            )
            FactRow(
                label = "Busiest day",
                value = if (analytics.total == 0) "—" else peakDayLabel + " (${analytics.peakDayTotal})",
                look = look,
                hue = DoomAiHue.Cyan
            )
        }
    }
}

/**
 * Key/value row: left-aligned label, right-hand value tinted by [hue].
 */
@Composable
private fun FactRow(look: DoomAiLook, label: String, value: String, hue: DoomAiHue) {
    // The label takes the remaining width via weight and may wrap, while the value keeps its
    // natural width. Top alignment keeps a wrapped label level with the value.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = look.inkSoft, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        Text(
            value,
            color = look.colorOf(hue),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun HardToReachCard(look: DoomAiLook, analytics: CallAnalytics) {
    // Entries are shown in the order analytics.numbersMissedMost gives them, with no sorting or
    // limit here.
    val top = analytics.numbersMissedMost
    DoomAiSection("Numbers that won't answer", look = look) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty list shows a single message instead of rows, and the allowlist suggestion
            // is skipped.
            if (top.isEmpty()) {
                Text("No numbers have been missed in this range.", color = look.inkSoft, fontSize = 11.sp)
            } else {
                top.forEach { c ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, look.rule.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each entry's missed count is drawn inside a red-tinted circle. The
                        // number's display text, answer rate and attempt total are shown beside
                        // it.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(look.red.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                c.missed.toString(),
                                color = look.red,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                c.display,
                                color = look.ink,
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                "${c.answerRatePct}% answer rate · ${c.total} attempts",
                                color = look.inkSoft,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
                // The suggestion appears once, after the whole list, and only when at least one
                // number is listed.
                Text(
                    "Suggestion: add these contacts to your OCC allowlist so XLA can pick them up.",
                    color = look.inkSoft,
                    fontSize = 10.sp
                )
            }
        }
    }
}

@Composable private fun DailyTrendCard(look: DoomAiLook, analytics: CallAnalytics) {
    DoomAiSection("Daily trend", look = look) {
        // The daily points come straight from analytics.daily. All scaling and the legend are
        // handled by DailyTrendChart.
        DailyTrendChart(look = look, points = analytics.daily, hue = DoomAiHue.Cyan)
    }
}

@Composable private fun HourOfDayCard(look: DoomAiLook, analytics: CallAnalytics) {
    DoomAiSection("Hour of day", look = look) {
        // The hourly counts go to ColumnChart with four hour labels and a labelStep of 6.
        // RhythmCard also treats analytics.hourly as having 24 slots.
        ColumnChart(
            look = look,
            values = analytics.hourly,
            labels = listOf("00", "06", "12", "18"),
            barColor = look.orange,
            maxBarHeight = 72.dp,
            labelStep = 6
        )
    }
}

@Composable private fun WeekdayChartCard(look: DoomAiLook, analytics: CallAnalytics) {
    DoomAiSection("Day of week", look = look) {
        // The weekday labels start on Sunday, so analytics.weekday is expected to be ordered
        // Sunday to Saturday.
        ColumnChart(
            look = look,
            values = analytics.weekday,
            labels = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"),
            barColor = look.violet,
            maxBarHeight = 72.dp,
            labelStep = 1
        )
    }
}

@Composable private fun AnswerCard(look: DoomAiLook, analytics: CallAnalytics) {
    DoomAiSection("Did I answer?", look = look) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // These four rows show raw analytics fields with no "—" fallback, so an empty range
            // shows zeros and the answer rate as given.
            FactRow(look, "Dialled calls",   analytics.connectedCount.toString(), DoomAiHue.Mint)
            FactRow(look, "Missed (no log)", analytics.missedCount.toString(), DoomAiHue.Red)
            FactRow(look, "Errors",          analytics.errorCount.toString(), DoomAiHue.Yellow)
            FactRow(look, "Answer rate",     "${analytics.answerRatePct}%", DoomAiHue.Cyan)
        }
    }
}

@Composable
private fun RhythmCard(look: DoomAiLook, analytics: CallAnalytics, peakDayLabel: String) {
    DoomAiSection("Mission rhythm", look = look) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The peak hour is shown unpadded with ":00" appended. For example, 9 becomes "9:00"
            // and 14 becomes "14:00".
            FactRow(
                label = "Peak hour",
                value = if (analytics.total == 0) "—" else "${analytics.peakHour}:00",
                look = look,
                hue = DoomAiHue.Cyan
            )
            FactRow(
                label = "Peak day",
                value = if (analytics.total == 0) "—" else peakDayLabel,
                look = look,
                hue = DoomAiHue.Mint
            )
            FactRow(
                label = "Peak hour count",
                value = if (analytics.total == 0) "—" else analytics.peakHourTotal.toString(),
                look = look,
                hue = DoomAiHue.Yellow
            )
            FactRow(
                label = "Peak day count",
                value = if (analytics.total == 0) "—" else analytics.peakDayTotal.toString(),
                look = look,
                hue = DoomAiHue.Orange
            )
            // Active hours and active days count the nonzero buckets in analytics.hourly and
            // analytics.weekday. They always have a value, even when the range is empty.
            FactRow(
                label = "Active hours",
                value = "${analytics.hourly.count { it > 0 }} / 24",
                look = look,
                hue = DoomAiHue.Ink
            )
            FactRow(
                label = "Active days",
                value = "${analytics.weekday.count { it > 0 }} / 7",
                look = look,
                hue = DoomAiHue.Ink
            )
        }
    }
}

// ─── WhatsApp channel breakdown ──────────────────────────────────────
/**
 * Splits Doom AI's WhatsApp picking into voice vs video, plus the
 * permission state of the accessibility service + notification
 * listener that drive the auto-pick flow.
 */
@Composable
private fun WhatsAppChannelsCard(
    look: DoomAiLook,
    summary: WhatsAppCallTracker.ChannelSummary,
    note: String
) {
    // Voice and video rows share one ChannelRow layout, separated by dividers. The permission line
    // and the caller's note follow them.
    DoomAiSection("WhatsApp channels", look = look) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ChannelRow(
                look = look,
                label = "WhatsApp voice calls",
                attempts = summary.voiceAttempted,
                connected = summary.voiceConnected,
                section = DoomAiSection.Voice,
                dim = summary.voiceDim
            )
            DoomAiDivider()
            ChannelRow(
                look = look,
                label = "WhatsApp video calls",
                attempts = summary.videoAttempted,
                connected = summary.videoConnected,
                section = DoomAiSection.Video,
                dim = summary.videoDim
            )
            DoomAiDivider()
            // Permission states — both must be on for WhatsApp
            // picking to work end-to-end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // canClickInWhatsApp decides the glyph, its colour and the explanatory line
                // together. When it is false, the line names the missing permissions via
                // missingPermissionLabel.
                Text(
                    text = if (summary.canClickInWhatsApp) "●" else "○",
                    color = if (summary.canClickInWhatsApp) look.mint else look.red,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Can click in WhatsApp now",
                        color = look.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = if (summary.canClickInWhatsApp) {
                            "Accessibility + notification listener both on — auto-pick is armed"
                        } else {
                            "missing: ${summary.missingPermissionLabel()} — open DEFENSE to grant"
                        },
                        color = look.inkSoft,
                        fontSize = 10.sp
                    )
                }
            }
            Text(
                text = note,
                color = look.inkSoft,
                fontSize = 10.sp
            )
        }
    }
}

@Composable
private fun ChannelRow(
    look: DoomAiLook,
    label: String,
    attempts: Int,
    connected: Int,
    section: DoomAiSection,
    dim: Boolean = false
) {
    // Connect-progress: connected over attempts.
    val ratio = if (attempts > 0) connected.toFloat() / attempts.toFloat() else 0f
    // The section value picks the row's accent colour from the look.
    val barColor = look.colorOf(section)
    // dim only swaps the swatch and bar outline to the muted ink. The progress fill keeps the
    // section colour.
    val edge = if (dim) look.inkMute else barColor
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .border(1.dp, edge, RoundedCornerShape(3.dp))
                    .background(edge.copy(alpha = 0.3f))
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, color = look.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                text = "$attempts attempted · $connected connected",
                color = look.ink,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // Two-tone bar: connected over total attempts. The empty
        // portion is what WhatsApp didn't connect.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .border(1.dp, edge, RoundedCornerShape(3.dp))
                .background(look.rule.copy(alpha = 0.4f))
        ) {
            // The fill width is clamped to 0–1, so a connected count above the attempts still
            // draws a full bar rather than overflowing.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(ratio.coerceIn(0f, 1f))
                    .background(barColor)
            )
        }
    }
}
