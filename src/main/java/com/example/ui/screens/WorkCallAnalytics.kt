/*
 * Builds a scrollable call-analytics screen from a list of call log entities. The public
 * composable turns the logs into samples and then into a summary through CallAnalyticsEngine,
 * caching both with remember. It lays out a row of titled plates, or a single empty-state plate
 * when the summary counts no calls. The private composables draw the plates, the stat tiles, a
 * 24-bar hour strip, the per-day bars and the caller rows, and each bar's length is scaled against
 * the largest value in its own set. The top-level functions at the end turn counts, seconds, hours
 * and timestamps into the short English phrases shown in the rows and captions.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.CrmBlue
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.VideoActionOrange
import com.example.util.AnalyticsCallDirection
import com.example.util.AnalyticsCallSample
import com.example.util.AnalyticsDailyPoint
import com.example.util.AnalyticsSummary
import com.example.util.AnalyticsTopCaller
import com.example.util.CallAnalyticsEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The work-side call analytics board: call totals, pick-up hours, a day-by-day count and the
 * people called most and missed most, all built from the call log and told in plain language.
 */
@Composable
fun WorkCallAnalytics(
    callLogs: List<CallLogEntity>,
    modifier: Modifier = Modifier,
) {
    // Conversion reruns only when callLogs is no longer equal to the list from the previous
    // composition, so ordinary recompositions reuse the cached samples.
    val samples = remember(callLogs) { CallAnalyticsEngine.samplesFromCallLogs(callLogs) }
    // Keyed on samples rather than callLogs, so the summary is rebuilt exactly when the samples
    // are and always matches them.
    val summary = remember(samples) { CallAnalyticsEngine.summarize(samples) }
    val scroll = rememberScrollState()
    // Under the Tron style the screen takes the surface colour; every other style takes
    // background. The plates always paint surface, so this choice decides whether they stand out
    // from the page.
    val surface = if (WhoCallerThemeStyle.isTron()) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background

    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // moves with it, while the background fills the whole visible area.
    Column(
        modifier
            .fillMaxSize()
            .background(surface)
            .verticalScroll(scroll)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        WorkAnalyticsHeader()
        // Any count at or below zero, including a negative one, shows only the empty-state plate
        // and skips every section below.
        if (summary.totalCalls <= 0) {
            WorkAnalyticsEmptyState()
        } else {
            // This is not remembered, so it is recounted on every recomposition of this branch.
            // Samples whose direction is neither outgoing nor incoming fall into neither count, so
            // Calls made plus Calls received can be less than All calls.
            val directions = countCallDirections(samples)
            WorkAnalyticsPlate(title = "Your calls at a glance", color = MaterialTheme.colorScheme.primary) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile gets weight(1f), so the two tiles in a row split the width evenly
                    // whatever their text length.
                    WorkStatTile(
                        title = "Calls made", value = directions.first.toString(), caption = "calls you placed",
                        color = CrmBlue, modifier = Modifier.weight(1f),
                    )
                    WorkStatTile(
                        title = "Calls received", value = directions.second.toString(), caption = "calls that came in",
                        color = GreenLight, modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The caption's percentage is clamped to 0..100 by formatAnswerRate, so an
                    // out-of-range rate from the summary still reads sensibly.
                    WorkStatTile(
                        title = "Answered", value = summary.answeredCalls.toString(),
                        caption = "${formatAnswerRate(summary.answerRatePercent)} of all calls",
                        color = IndigoLight, modifier = Modifier.weight(1f),
                    )
                    WorkStatTile(
                        title = "Missed", value = summary.missedCalls.toString(), caption = "calls with nobody on the line",
                        color = VideoActionOrange, modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    WorkStatTile(
                        title = "All calls", value = summary.totalCalls.toString(),
                        caption = "with ${summary.uniqueCallers} different people",
                        color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f),
                    )
                    // For example, an average of 95 seconds reads "1 minute 35 seconds".
                    WorkStatTile(
                        title = "Average talk", value = formatTalkDuration(summary.averageTalkSeconds),
                        caption = "on each answered call", color = CrmBlue, modifier = Modifier.weight(1f),
                    )
                }
            }
            WorkAnalyticsPlate(title = "When people pick up", color = MaterialTheme.colorScheme.primary) {
                // A null hour, or one outside 0..23, gives the "not enough calls yet" sentence
                // instead of an hour.
                Text(
                    busiestHourCaption(summary.busiestHour),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.bodyLg,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    quietestHourCaption(summary.quietestHour),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.bodyMd,
                )
                Spacer(Modifier.height(12.dp))
                // Hours missing from byHour are drawn as empty bars, so the strip always shows all
                // 24 hours.
                WorkHourStrip(summary.byHour)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Each bar is one hour of the day, from midnight on the left.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelSm,
                )
            }
            WorkAnalyticsPlate(title = "Your day by day", color = MaterialTheme.colorScheme.primary) {
                // The day with the most calls sets the full bar length for every row. The value is
                // 0 for an empty list, but that case never reaches WorkDailyRow because of the
                // check below.
                val busiest = summary.daily.maxOfOrNull { it.calls } ?: 0
                if (summary.daily.isEmpty()) {
                    Text(
                        "No days to show yet. Your calls will be counted here as they come in.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.bodyMd,
                    )
                } else {
                    // Days appear in the order the summary lists them; no sorting happens here.
                    for (dayPoint in summary.daily) {
                        WorkDailyRow(dayPoint, busiest)
                    }
                }
            }
            WorkAnalyticsPlate(title = "Who you talk to most", color = MaterialTheme.colorScheme.primary) {
                if (summary.topCallers.isEmpty()) {
                    Text(
                        "Nobody yet. Your callers will be listed here as soon as you have spoken to them.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.bodyMd,
                    )
                } else {
                    // Only the first five callers are shown, in the order the summary provides, so
                    // their ranking comes entirely from that order.
                    for (caller in summary.topCallers.take(5)) {
                        WorkCallerRow(caller)
                    }
                }
            }
            WorkAnalyticsPlate(title = "Who you miss most", color = MaterialTheme.colorScheme.primary) {
                if (summary.mostMissed.isEmpty()) {
                    Text(
                        "Nothing was missed. Every call found somebody on the other end.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.bodyMd,
                    )
                } else {
                    // Shows at most five callers in the order given by mostMissed; each row shows
                    // only that caller's missed count.
                    for (caller in summary.mostMissed.take(5)) {
                        WorkMissedCallerRow(caller)
                    }
                }
            }
        }
    }
}

/**
 * Screen title and subtitle, both left-aligned above the plates.
 */
@Composable
private fun WorkAnalyticsHeader() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            "Call Analytics",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleLg,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Your work calls, and the people who picked up",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelMd,
        )
    }
}

/**
 * Reuses the plate layout, so the empty board keeps the same card look as the filled one.
 */
@Composable
private fun WorkAnalyticsEmptyState() {
    WorkAnalyticsPlate(title = "Your calls will show up here", color = MaterialTheme.colorScheme.primary) {
        Text(
            "Once you have made or taken a few calls, this board will show how many you answered, when people pick up most, and who you speak to most. Nothing to do for that. Just keep going as usual.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyLg,
        )
    }
}

/**
 * A card with a coloured accent bar and a title, followed by the caller's content in a Column, so
 * callers can use Spacer and other ColumnScope children directly.
 */
@Composable
private fun WorkAnalyticsPlate(
    title: String,
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow clips to AppShape.card and the background uses the same shape, so the fill and
    // the shadow share one outline. Padding comes last, so it insets only the title and the
    // content.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(1.dp, AppShape.card, clip = true)
            .background(MaterialTheme.colorScheme.surface, AppShape.card)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 3 by 16 dp rounded bar drawn in the plate's colour, sitting just left of the
            // title.
            Box(Modifier.width(3.dp).height(16.dp).clip(RoundedCornerShape(2.dp)).background(color))
            Spacer(Modifier.width(8.dp))
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.titleSm, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * One stat card: a short coloured bar, a small title, a large value and a caption.
 */
@Composable
private fun WorkStatTile(
    title: String,
    value: String,
    caption: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a weight from the parent Row sets the slot and
    // fillMaxWidth then fills that slot.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The value is capped at one line and ellipsized, so a very long number cannot push the
        // caption out of the tile.
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.titleMd, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws 24 bottom-aligned bars, one per hour from 0 to 23, each scaled against the busiest hour in
 * byHour.
 */
@Composable
private fun WorkHourStrip(byHour: Map<Int, Int>) {
    // An empty map gives a peak of 0, which makes every fraction 0 below and avoids dividing by
    // zero.
    val peak = byHour.values.maxOrNull() ?: 0
    val primary = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
    Row(
        Modifier.fillMaxWidth().height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (hour in 0..23) {
            val calls = byHour[hour] ?: 0
            // For example, with a peak of 10, an hour with 5 calls gets 0.5 and a bar of 4 + 26 =
            // 30 dp. The peak hour reaches 56 dp inside the 64 dp row.
            val fraction = if (peak > 0) calls.toFloat() / peak.toFloat() else 0f
            // The 4 dp base keeps hours with no calls visible as short stubs; these take the faint
            // track colour instead of primary.
            Box(
                Modifier
                    .weight(1f)
                    .height(4.dp + (52.dp * fraction))
                    .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                    .background(if (calls > 0) primary else track),
            )
        }
    }
}

/**
 * One line of the daily chart: a date label of fixed width, a bar scaled against the busiest day,
 * and the call count.
 */
@Composable
private fun WorkDailyRow(day: AnalyticsDailyPoint, busiest: Int) {
    // For example, with a busiest day of 8 calls, a day with 2 calls fills 0.25 of the track. When
    // busiest is 0 the bar stays empty.
    val fraction = if (busiest > 0) day.calls.toFloat() / busiest.toFloat() else 0f
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 74 dp label width and 64 dp count width keep the bar tracks lined up across
        // every row.
        Text(
            formatDayLabel(day.dayStartMillis),
            modifier = Modifier.width(74.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelSm,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier
                .weight(1f)
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
        ) {
            // The fill is clamped to 0..1, so a day count above busiest, or a negative count,
            // cannot overflow the track or go below zero.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(5.dp))
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            formatCallCount(day.calls),
            modifier = Modifier.width(64.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.labelSm,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One row for a frequent caller: their name or phone, the number of calls with total talk time,
 * and an orange missed count when there is one.
 */
@Composable
private fun WorkCallerRow(caller: AnalyticsTopCaller) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // A name that is empty or only whitespace falls back to the phone number.
            Text(
                caller.name.ifBlank { caller.phone },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${formatCallCount(caller.calls)} · ${formatTalkDuration(caller.talkSeconds)} talking",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The missed label appears only when the count is above zero, so callers with no missed
        // calls get no trailing text.
        if (caller.missedCalls > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                "${caller.missedCalls} missed",
                color = VideoActionOrange,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One row for a caller in the missed list, showing only their name or phone and how many calls
 * went unanswered.
 */
@Composable
private fun WorkMissedCallerRow(caller: AnalyticsTopCaller) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                caller.name.ifBlank { caller.phone },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, 2 missed calls read "2 calls with no reply".
            Text(
                "${formatCallCount(caller.missedCalls)} with no reply",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A talk time in plain words: "1 hour 20 minutes" rather than "4800s" or "1h 20m". */
fun formatTalkDuration(seconds: Int): String {
    // Negative input is clamped to 0 and reads "0 seconds". Seconds are shown only below an hour:
    // 125 gives "2 minutes 5 seconds", but 3661 gives "1 hour 1 minute".
    val total = seconds.coerceAtLeast(0)
    if (total < 60) return "$total ${pluralUnit(total, "second")}"
    if (total < 3_600) {
        val minutes = total / 60
        val left = total % 60
        return if (left == 0) "$minutes ${pluralUnit(minutes, "minute")}"
        else "$minutes ${pluralUnit(minutes, "minute")} $left ${pluralUnit(left, "second")}"
    }
    // For example, 4800 seconds gives 1 hour and (4800 % 3600) / 60 = 20 minutes, which reads "1
    // hour 20 minutes".
    val hours = total / 3_600
    val minutes = (total % 3_600) / 60
    return if (minutes == 0) "$hours ${pluralUnit(hours, "hour")}"
    else "$hours ${pluralUnit(hours, "hour")} $minutes ${pluralUnit(minutes, "minute")}"
}

/** The same unit, plural only when the number says so. "1 minute", "0 minutes", "4 hours". */
private fun pluralUnit(amount: Int, unit: String): String = if (amount == 1) unit else "${unit}s"

/** A percentage kept in range: "0%", "64%", "100%". */
fun formatAnswerRate(percent: Int): String = "${percent.coerceIn(0, 100)}%"

/** A count of calls, keeping the noun honest: "1 call", "37 calls", "0 calls". */
fun formatCallCount(count: Int): String {
    // A negative count reads "0 calls" rather than a negative number.
    val safe = count.coerceAtLeast(0)
    return if (safe == 1) "1 call" else "$safe calls"
}

/** An hour in twelve-hour words: "4 pm", "noon", "midnight". */
fun formatHourLabel(hour: Int): String = when (val h = ((hour % 24) + 24) % 24) {
    // Any hour is first wrapped into 0..23, even a negative one: -1 becomes ((-1 % 24) + 24) % 24
    // = 23 and reads "11 pm", while 13 reads "1 pm".
    0 -> "midnight"
    12 -> "noon"
    in 1..11 -> "$h am"
    else -> "${h - 12} pm"
}

/** The sentence that says in one line at which hour people pick up the most. */
fun busiestHourCaption(hour: Int?): String =
    if (hour != null && hour in 0..23) "People pick up most around ${formatHourLabel(hour)}."
    else "There are not enough calls yet to say when people pick up most."

/** The quiet side of the same answer: the hour when people are least likely to be reached. */
fun quietestHourCaption(hour: Int?): String =
    if (hour != null && hour in 0..23) "People are quietest around ${formatHourLabel(hour)}."
    else "There are not enough calls yet to say when people are quietest."

/** A day as it reads on the board: "Mon 3 Jul". */
fun formatDayLabel(dayStartMillis: Long, locale: Locale = Locale.getDefault()): String {
    // Zero and negative timestamps read "No day", so the epoch instant itself never appears as a
    // date.
    if (dayStartMillis <= 0L) return "No day"
    // A new SimpleDateFormat is built on every call, because that class is not thread-safe and
    // must not be shared. It uses the default time zone and the given locale's day and month
    // names.
    val formatter = SimpleDateFormat("EEE d MMM", locale)
    return formatter.format(Date(dayStartMillis))
}

/** Calls placed and calls received, counted from the direction of every sample. */
fun countCallDirections(samples: List<AnalyticsCallSample>): Pair<Int, Int> {
    // Two plain counters in a single pass over the samples. The pair's first value is made calls
    // and its second is received calls, matching the tiles above.
    var made = 0
    var received = 0
    for (sample in samples) {
        when (sample.direction) {
            AnalyticsCallDirection.OUTGOING -> made++
            AnalyticsCallDirection.INCOMING -> received++
            else -> {}
        }
    }
    return made to received
}
