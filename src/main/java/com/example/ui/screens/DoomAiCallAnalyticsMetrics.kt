/*
 * Turns a list of call-log rows and a chosen time filter into the numbers and plain sentences of a
 * call analytics card. buildAnalyticsWindow first maps a range to an inclusive start and end, with
 * a label and a phrase. computeCallAnalytics then keeps the rows inside that span and tallies them
 * by type, hour, weekday and person. It hands the same rows to buildDayBuckets and
 * buildCallInsight, which leans on CallAnalyticsEngine. The full, unfiltered list goes to
 * buildCallTrend. The caption functions read those results back as English. All day, hour and
 * weekday math goes through java.util.Calendar in the default time zone, so every "day" is a local
 * calendar day. No state is shared between calls.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.ContactKeyRules
import com.example.util.CallAnalyticsEngine
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The screen's own name. One place, so the title is never typed twice. */
const val DOOM_AI_CALL_ANALYTICS_TITLE = "Doom AI Call Analytics"

/** Hours in a day. */
const val HOURS_IN_A_DAY = 24

/** The most bars the day-by-day chart draws. */
private const val MAX_BUCKETS = 60

/** One day in milliseconds. Used to turn a moment into a day number. */
private const val MILLIS_IN_A_DAY = 86_400_000L

/** How many of the most frequent callers are listed. */
const val TOP_CALLERS_SHOWN = 5

/** The length of each of the two weeks the trend compares. */
const val TREND_DAYS = 7

/** Short weekday names, Monday first. */
val WEEKDAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** The same seven names spelled out, for the sentences that use them. */
val WEEKDAY_NAMES_LONG = listOf(
    "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
)

// ---------------------------------------------------------------------------
//  Analytics Statistics card metrics
// ---------------------------------------------------------------------------

/** An hour is only judged for the worst hours once it has at least this many calls. */
const val MIN_CALLS_IN_AN_HOUR = 2

/** A "best time" read is not offered on fewer answered calls than this. */
const val MIN_ANSWERED_CALLS_FOR_HOUR_CHOICE = 5

/**
 * Used as the display name when a caller has none, and also refused as a name when a caller's name
 * is chosen in computeCallAnalytics, so a row already labelled this way never counts as named.
 */
private const val UNKNOWN_NAME = "Unknown"

// ---------------------------------------------------------------------------
//  Pure calculation
// ---------------------------------------------------------------------------

/** The given moment's day at 00:00. */
fun startOfDay(millis: Long): Long = Calendar.getInstance().run {
    // Calendar.getInstance uses the device's default time zone, so midnight here is local
    // midnight, not UTC.
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    timeInMillis
}

/** The given moment's day at 23:59:59.999. */
fun endOfDay(millis: Long): Long = Calendar.getInstance().run {
    // Going to the next midnight by adding a calendar day, rather than a fixed 24 hours, keeps a
    // 23- or 25-hour daylight-saving day correct. Subtracting one millisecond makes the end
    // inclusive. For example, 13 Jul 00:00 becomes 14 Jul 00:00, which becomes 13 Jul
    // 23:59:59.999.
    timeInMillis = startOfDay(millis)
    add(Calendar.DAY_OF_YEAR, 1)
    timeInMillis - 1
}

/**
 * Shifts by calendar days, rolling over month and year ends, and keeps the wall-clock time where
 * it can. A negative days value moves backwards.
 */
fun addDays(millis: Long, days: Int): Long = Calendar.getInstance().run {
    timeInMillis = millis
    add(Calendar.DAY_OF_YEAR, days)
    timeInMillis
}

/**
 * What a filter stands for, in time.
 *
 * [earliestCallMillis] only matters for ALL_TIME, where the whole span is
 * read off the calls themselves.
 */
fun buildAnalyticsWindow(
    range: CallAnalyticsRange,
    customStartMillis: Long? = null,
    customEndMillis: Long? = null,
    earliestCallMillis: Long? = null,
    now: Long = System.currentTimeMillis()
): AnalyticsWindow = when (range) {
    // Both ends are inclusive, matching the closed range that computeCallAnalytics filters with.
    CallAnalyticsRange.TODAY -> AnalyticsWindow(
        startOfDay(now), endOfDay(now), "Today", "today"
    )

    CallAnalyticsRange.YESTERDAY -> {
        val yesterday = addDays(now, -1)
        AnalyticsWindow(
            startOfDay(yesterday), endOfDay(yesterday), "Yesterday", "yesterday"
        )
    }

    // Going back 6 days and counting today gives 7 whole days. For example, if now is Wed 13 Jul,
    // the window runs from Thu 7 Jul 00:00 to Wed 13 Jul 23:59:59.999.
    CallAnalyticsRange.WEEK -> AnalyticsWindow(
        startOfDay(addDays(now, -6)), endOfDay(now), "The last 7 days", "in the last 7 days"
    )

    // Going back 29 days and counting today gives 30 whole days.
    CallAnalyticsRange.MONTH -> AnalyticsWindow(
        startOfDay(addDays(now, -29)), endOfDay(now), "The last 30 days", "in the last 30 days"
    )

    CallAnalyticsRange.ALL_TIME -> {
        // Takes the earlier of the first call and now as the start, and the later as the end, so a
        // future-dated earliest call still gives start <= end. With no calls, both ends are now
        // and the window has zero length. The end here is now itself, not the end of today.
        val start = earliestCallMillis?.let { minOf(it, now) } ?: now
        val end = earliestCallMillis?.let { maxOf(it, now) } ?: now
        AnalyticsWindow(start, end, "All time", "across all of your calls", coversEverything = true)
    }

    CallAnalyticsRange.CUSTOM -> {
        // Either order is allowed: a date region dragged backwards is still a region.
        var start = startOfDay(customStartMillis ?: now)
        var end = startOfDay(customEndMillis ?: now)
        if (start > end) {
            val swap = start
            start = end
            end = swap
        }
        // The later day is stretched to its last millisecond so that day's calls are included. For
        // example, 12 Jul then 10 Jul swaps to a window from 10 Jul 00:00 to 12 Jul 23:59:59.999,
        // labelled "10 Jul - 12 Jul".
        val endExclusive = endOfDay(end)
        AnalyticsWindow(
            startMillis = start,
            endMillis = endExclusive,
            title = "${dayLabel(start)} - ${dayLabel(end)}",
            phrase = "between ${dayLabel(start)} and ${dayLabel(end)}"
        )
    }
}

/** Read a set of calls as the numbers the card shows. */
fun computeCallAnalytics(
    rows: List<CallLogEntity>,
    window: AnalyticsWindow
): CallAnalytics {
    // The range is closed at both ends, which works because every window's end is an inclusive
    // last millisecond.
    val inWindow = rows.filter { it.timestamp in window.startMillis..window.endMillis }

    var incoming = 0
    var outgoing = 0
    var missed = 0
    var blocked = 0
    var spam = 0
    var totalSeconds = 0
    var longest = 0
    val byHour = IntArray(HOURS_IN_A_DAY)
    val byWeekday = IntArray(7)
    val talkSecondsByWeekday = IntArray(7)
    val answeredByWeekday = IntArray(7)
    val people = LinkedHashMap<String, PersonTally>()

    for (row in inWindow) {
        // Each row adds to the counter for its type. Spam is counted separately just below, so a
        // spam call also counts under its type.
        when (row.callType) {
            CallType.INCOMING -> incoming++
            CallType.OUTGOING -> outgoing++
            CallType.MISSED -> missed++
            CallType.BLOCKED -> blocked++
        }
        if (row.isSpam) spam++

        val weekday = weekdayIndex(row.timestamp)
        // A call counts as talked, and as answered for the weekday average, only when its duration
        // is positive, whatever its type.
        if (row.durationSeconds > 0) {
            totalSeconds += row.durationSeconds
            if (row.durationSeconds > longest) longest = row.durationSeconds

            talkSecondsByWeekday[weekday] += row.durationSeconds
            answeredByWeekday[weekday]++
        }
        // Every in-window row adds to its hour and weekday, whether or not anyone talked.
        byHour[hourOfDay(row.timestamp)]++
        byWeekday[weekday]++

        val key = ContactKeyRules.canonicalKey(row.phone)
        val tally = people.getOrPut(key) { PersonTally(row.phone) }
        tally.calls++
        tally.seconds += row.durationSeconds
        // The first non-blank name other than UNKNOWN_NAME wins. Later rows never overwrite it.
        if (tally.name.isBlank() && row.callerName.isNotBlank() && row.callerName != UNKNOWN_NAME) {
            tally.name = row.callerName
        }
    }

    // A person with no usable name on any of their rows counts as unnamed, and unknownPeople is
    // the remainder.
    val namedPeople = people.values.count { it.name.isNotBlank() }
    val repeats = people.values.count { it.calls > 1 }

    // The value is -1 when the window is empty. maxByOrNull returns the first maximum, so ties go
    // to the earliest index. For example, if hours 9 and 14 both have 3 calls, the result is 9.
    val busiestHour = if (inWindow.isEmpty()) -1 else byHour.withIndex().maxByOrNull { it.value }?.index ?: -1
    val busiestWeekday = if (inWindow.isEmpty()) -1 else byWeekday.withIndex().maxByOrNull { it.value }?.index ?: -1
    val quietestHour = quietestOf(byHour)
    val quietestWeekday = quietestOf(byWeekday)
    val weekdayWithLongestTalk = weekdayWithLongestTalk(talkSecondsByWeekday, answeredByWeekday)
    // Measured only over the in-window rows.
    val longestSilence = longestSilenceSeconds(inWindow)

    val totalCalls = inWindow.size
    val totalPeople = people.size
            val unknownPeople = people.size - namedPeople
                val buckets = buildDayBuckets(inWindow, window)
                    val answeredByHour = byHour.toList()
                        val callsByWeekday = byWeekday.toList()
            // Callers are ranked by call count, then by talk seconds, and the first
            // TOP_CALLERS_SHOWN are kept. A caller still without a name is shown as UNKNOWN_NAME.
            val topCallers = people.values
            .sortedWith(
                compareByDescending<PersonTally> { it.calls }.thenByDescending { it.seconds }
            )
            .take(TOP_CALLERS_SHOWN)
            .map {
        CallerSummary(
            name = it.name.ifBlank { UNKNOWN_NAME },
            phone = it.phone,
            callCount = it.calls,
            totalSeconds = it.seconds
        )
    }
    // The insight sees only the in-window rows, while the trend below is given every row, so it
    // can look at weeks outside the chosen window.
    val insight = buildCallInsight(
        rows = inWindow,
        window = window
    )

    return CallAnalytics(
        totalCalls = totalCalls,
        incoming = incoming,
        outgoing = outgoing,
        missed = missed,
        blocked = blocked,
        spam = spam,
        totalTalkSeconds = totalSeconds,
        longestTalkSeconds = longest,
        uniquePeople = totalPeople,
        repeatPeople = repeats,
        unnamedPeople = unknownPeople,
        busiestHour = busiestHour,
        perDay = buckets,
        perHour = answeredByHour,
        perWeekday = callsByWeekday,
        busiestWeekday = busiestWeekday,
        topCallers = topCallers,
        insight = insight,
        quietestHour = quietestHour,
        quietestWeekday = quietestWeekday,
        longestTalkWeekday = weekdayWithLongestTalk.day,
        longestTalkWeekdayAverageSeconds = weekdayWithLongestTalk.averageSeconds,
        longestTalkWeekdayCalls = weekdayWithLongestTalk.calls,
        longestSilenceSeconds = longestSilence,
        trend = buildCallTrend(rows = rows, window = window)
    )
}

/** The slot with the fewest calls among those that had any, or -1 when fewer than two had calls. */
private fun quietestOf(counts: IntArray): Int {
    // At least two slots must have calls, because with one busy slot the quietest would simply be
    // the busiest. Empty slots are never picked, and ties go to the lowest index. For example, [0,
    // 3, 1, 1] gives 2.
    if (counts.count { it > 0 } < 2) return -1
    return counts.withIndex().filter { it.value > 0 }.minByOrNull { it.value }?.index ?: -1
}

/**
 * Picks the weekday with the highest average talk per answered call, skipping weekdays with fewer
 * than MIN_ANSWERED_CALLS_FOR_WEEKDAY_CHOICE answered calls. It returns day -1 with zeros when
 * none qualify. A strict greater-than keeps the earlier weekday on a tie. For example, Monday with
 * 600 s over 4 calls and Tuesday with 450 s over 3 calls both average 150, so Monday wins.
 */
private fun weekdayWithLongestTalk(
    talkSecondsByWeekday: IntArray,
    answeredByWeekday: IntArray
): TalkWeekday {
    var found = TalkWeekday(day = -1, averageSeconds = 0, calls = 0)
    for (weekday in talkSecondsByWeekday.indices) {
        val calls = answeredByWeekday[weekday]
        if (calls < MIN_ANSWERED_CALLS_FOR_WEEKDAY_CHOICE) continue
        // Integer division drops the remainder, so 700 s over 3 calls averages 233.
        val average = talkSecondsByWeekday[weekday] / calls
        if (found.day == -1 || average > found.averageSeconds) {
            found = TalkWeekday(day = weekday, averageSeconds = average, calls = calls)
        }
    }
    return found
}

/** Below this many answered calls on a weekday, that day is not offered as the longest talk day. */
const val MIN_ANSWERED_CALLS_FOR_WEEKDAY_CHOICE = 3

/**
 * Returns the largest gap between consecutive calls, in whole seconds with any remainder dropped.
 * It sorts a copy first, so the row order doesn't matter. For example, calls at 10:00, 10:05 and
 * 12:00 give gaps of 300 s and 6900 s, so the result is 6900. Fewer than two rows gives 0.
 */
private fun longestSilenceSeconds(rows: List<CallLogEntity>): Int {
    if (rows.size < 2) return 0

    val times = rows.map { it.timestamp }.sorted()
    var longest = 0L
    for (index in 1 until times.size) {
        longest = maxOf(longest, times[index] - times[index - 1])
    }
    return (longest / 1000).toInt()
}

/**
 * Returns 0 to 23 in the default time zone, which is the same zone startOfDay uses.
 */
private fun hourOfDay(millis: Long): Int =
    Calendar.getInstance().run {
        timeInMillis = millis
        get(Calendar.HOUR_OF_DAY)
    }

/** Monday is 0 ... Sunday is 6. */
private fun weekdayIndex(millis: Long): Int =
    Calendar.getInstance().run {
        // Calendar numbers Sunday as 1 through Saturday as 7. Adding 5 and taking the remainder by
        // 7 sends Monday (2) to 0, Saturday (7) to 5 and Sunday (1) to 6, which matches
        // WEEKDAY_NAMES.
        timeInMillis = millis
        (get(Calendar.DAY_OF_WEEK) + 5) % 7
    }

// ---------------------------------------------------------------------------
//  Readable lengths
// ---------------------------------------------------------------------------

/** "2 h 17 min", "14 min", "35 sec", "0 min". Never a raw second count. */
fun friendlyMinutes(totalSeconds: Int): String {
    // Seconds beyond whole minutes are dropped once the total reaches a minute. For example, 119
    // gives "1 min", 3600 gives "1 h" and 8220 gives 137 minutes, shown as "2 h 17 min".
    if (totalSeconds <= 0) return "0 min"
    if (totalSeconds < 60) return "$totalSeconds sec"

    val minutes = totalSeconds / 60
    if (minutes < 60) return "$minutes min"

    val hours = minutes / 60
    val rest = minutes % 60
    return if (rest == 0) "$hours h" else "$hours h $rest min"
}

/** "1 h 20 min", or a graceful words-only line when there was nothing to count. */
fun talkTime(totalSeconds: Int): String =
    if (totalSeconds <= 0) "no talking yet" else friendlyMinutes(totalSeconds)

/** "13 Jul". */
fun dayLabel(millis: Long): String = Calendar.getInstance().run {
    // Locale.US keeps the day number in plain digits on any device. The month comes from
    // MONTH_NAMES, indexed by Calendar.MONTH from 0 to 11, so the label never follows the device
    // language.
    timeInMillis = millis
    String.format(Locale.US, "%d %s", get(Calendar.DAY_OF_MONTH), MONTH_NAMES[get(Calendar.MONTH)])
}

private val MONTH_NAMES = arrayOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)

/**
 * Cut the window into the blocks the chart draws, one or more days each.
 *
 * One day per bar up to 31 days, a week per bar up to 120 days, 30 days per bar
 * beyond that, and never more than [MAX_BUCKETS] bars.
 */
private fun buildDayBuckets(rows: List<CallLogEntity>, window: AnalyticsWindow): List<DayBucket> {
    // Both ends are snapped to midnight, and the span counts both days. For example, a 30-day
    // window gives 1 day per bar and 30 bars. A 100-day window gives 7 days per bar and 15 bars. A
    // 400-day window gives 30 days per bar and 14 bars.
    val first = startOfDay(window.startMillis)
    val last = startOfDay(window.endMillis)
    val spanDays = calendarDaysBetween(first, last)
    val daysPerBar = when {
        spanDays <= 31 -> 1
        spanDays <= 120 -> 7
        else -> 30
    }

    val bucketStarts = buildList {
        var cursor = first
        // Stops at MAX_BUCKETS bars. When a very long span is cut short, rows past the last bar
        // fall outside counts.indices below and are not counted.
        while (cursor <= last && size < MAX_BUCKETS) {
            add(cursor)
            cursor = addDays(cursor, daysPerBar)
        }
    }

    val counts = IntArray(bucketStarts.size)
    // Offsets are taken in local day numbers rather than raw milliseconds, so a daylight-saving
    // hour cannot push a call into the next bar. For example, with 7 days per bar, a call 10 days
    // after the first day lands in bar 1.
    val firstDay = dayNumber(first)
    for (row in rows) {
        val offset = dayNumber(row.timestamp) - firstDay
        // Rows before the first day are skipped. computeCallAnalytics passes only in-window rows
        // anyway.
        if (offset < 0) continue
        val index = (offset / daysPerBar).toInt()
        if (index in counts.indices) counts[index]++
    }

    return bucketStarts.mapIndexed { index, start ->
        DayBucket(dayLabel(start), counts[index])
    }
}

/**
 * The local calendar day as a whole number, so the same date gives the same
 * number across daylight saving. Floors, so dates before the epoch count correctly.
 */
private fun dayNumber(millis: Long): Long {
    // Adds the zone's offset at that moment to get local wall-clock milliseconds, then floors by a
    // whole day. Flooring puts one millisecond before the epoch on day -1, where plain division
    // would give day 0.
    return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), MILLIS_IN_A_DAY)
}

/** The days a range touches, counting both ends. */
private fun calendarDaysBetween(start: Long, end: Long): Int =
    (dayNumber(end) - dayNumber(start) + 1).toInt()

/**
 * One [DailyPoint] for every day from the earliest reading in [days] to the
 * latest one, with a day that had no reading filled in as zero.
 *
 * [days] is expected oldest-first; a positive [limit] keeps only the last
 * [limit] days, never going before the earliest reading.
 */
fun denseDailySeries(days: List<DayReading>, limit: Int): List<DailyPoint> {
    // Readings are matched by exact dayStartMillis, so they must be keyed by the same local
    // midnights that startOfDay produces. If two readings share a day, associateBy keeps the later
    // one. The first and last elements are taken as the earliest and latest, which is why the list
    // must be oldest-first.
    if (days.isEmpty()) return emptyList()

    val byDay = days.associateBy { it.dayStartMillis }
    val earliest = days.first().dayStartMillis
    val latest = days.last().dayStartMillis
    // For example, with the latest day 20 Jul and a limit of 7, the series starts on 14 Jul,
    // unless the earliest reading is later than that. A limit of 0 or less shows every day.
    val shownEarliest = if (limit > 0) {
        startOfDay(addDays(latest, -(limit - 1))).coerceAtLeast(earliest)
    } else {
        earliest
    }

    return buildList {
        var day = shownEarliest
        while (day <= latest) {
            val reading = byDay[day]
            add(
                DailyPoint(
                    dayStartMillis = day,
                    calls = reading?.calls ?: 0,
                    answered = reading?.answered ?: 0,
                    missed = reading?.missed ?: 0
                )
            )
            // The next day is snapped back to midnight after adding a day. The loop also stops if
            // the day fails to move forward, so it cannot run forever.
            val nextDay = startOfDay(addDays(day, 1))
            if (nextDay <= day) break
            day = nextDay
        }
    }
}

/**
 * Read a call list as the insight numbers.
 */
fun buildCallInsight(
    rows: List<CallLogEntity>,
    window: AnalyticsWindow
): CallInsight {
    // With no rows, a default CallInsight is returned and CallAnalyticsEngine is never called.
    if (rows.isEmpty()) return CallInsight()

    val samples = CallAnalyticsEngine.samplesFromCallLogs(rows)
    // The window's inclusive end is passed to the engine as its reference moment.
    val summary = CallAnalyticsEngine.summarize(samples, window.endMillis)
    val answeredCalls = summary.answeredCalls
    val totalCalls = rows.size
    // The rate is taken over every row given, with the answered count from the engine's summary.
    val answeredPercent = CallAnalyticsEngine.answerRatePercent(answeredCalls, totalCalls)
    // As in computeCallAnalytics, a sample counts as answered when its duration is positive.
    val answeredSamples = samples.filter { it.durationSeconds > 0 }
    val answeredByHour = CallAnalyticsEngine.hourlyDistribution(answeredSamples).hourList()
    val callsByHour = CallAnalyticsEngine.hourlyDistribution(samples).hourList()
    // Talk records are per call, not per person, and each is labelled by the caller's name, with
    // blank names shown as UNKNOWN_NAME.
    val talkRecords = rows
        .filter { it.durationSeconds > 0 }
        .map { TalkRecord(it.callerName.ifBlank { UNKNOWN_NAME }, it.durationSeconds) }

    return CallInsight(
        answeredCalls = answeredCalls,
        missedCalls = summary.missedCalls,
        rejectedCalls = summary.rejectedCalls,
        answerRatePercent = answeredPercent,
        averageAnsweredSeconds = summary.averageTalkSeconds,
        totalTalkSeconds = summary.totalTalkSeconds.toInt(),
        uniquePeople = summary.uniqueCallers,
        repeatPeople = summary.repeatCallerCount,
        repeatPercent = summary.repeatCallerPercent,
        averageCallsPerDay = summary.averageCallsPerDay.toInt(),
        firstResponseMinutes = summary.averageFirstResponseMinutes.toInt(),
        firstCallAtMillis = summary.firstCallAtMillis,
        lastCallAtMillis = summary.lastCallAtMillis,
        busiestHour = summary.busiestHour,
        quietestHour = summary.quietestHour,
        bestCallbackHour = summary.bestCallbackHour,
        answeredByHour = answeredByHour,
        rings = ringHours(
            answeredByHour = answeredByHour,
            callsByHour = callsByHour
        ),
        extremes = talkExtremes(talkRecords),
        days = summary.daily.map {
            DayReading(
                dayStartMillis = it.dayStartMillis,
                calls = it.calls,
                answered = it.answered,
                missed = it.missed
            )
        },
        hardToReach = summary.mostMissed.map {
            HardToReach(
                name = it.name.ifBlank { UNKNOWN_NAME },
                phone = it.phone,
                calls = it.calls,
                missedCalls = it.missedCalls
            )
        }
    )
}

/** A count for each hour of the day, zero where the distribution has none. */
private fun Map<Int, Int>.hourList(): List<Int> =
    List(HOURS_IN_A_DAY) { hour -> this[hour] ?: 0 }

/**
 * Pick the best and worst hours to call from how many calls were answered in each one.
 *
 * The best hours are those with the most answered calls. The worst hours are those,
 * among hours with at least [MIN_CALLS_IN_AN_HOUR] calls, with the lowest share
 * answered; none are named when that share is 100% or more. Below
 * [MIN_ANSWERED_CALLS_FOR_HOUR_CHOICE] answered calls nothing is picked.
 */
fun ringHours(answeredByHour: List<Int>, callsByHour: List<Int>): RingHours {
    val totalAnswered = answeredByHour.sum()
    val totalCalls = callsByHour.sum()
    // With fewer than MIN_ANSWERED_CALLS_FOR_HOUR_CHOICE answered calls, nothing is picked.
    // worstAnsweredPercent reads 100 and enoughData is false, which makes the captions fall back
    // to their "not enough" lines.
    if (totalAnswered < MIN_ANSWERED_CALLS_FOR_HOUR_CHOICE) {
        return RingHours(
            answeredTotal = totalAnswered,
            callsTotal = totalCalls,
            bestHours = emptyList(),
            worstHours = emptyList(),
            worstRatePercent = 100,
            enoughData = false
        )
    }

    // getOrElse lets lists shorter than 24 read as zero in the hours they lack.
    fun answered(hour: Int): Int = answeredByHour.getOrElse(hour) { 0 }
    fun calls(hour: Int): Int = callsByHour.getOrElse(hour) { 0 }

    // Every hour tied at the top is kept, in ascending order. For example, if 9 am and 2 pm each
    // have 4 answered calls and every other hour has fewer, best is [9, 14].
    val top = (0 until HOURS_IN_A_DAY).maxOf(::answered)
    val best = (0 until HOURS_IN_A_DAY).filter { answered(it) == top }

    // Only hours with enough calls are judged, each scored as a whole percent answered.
    val touched = (0 until HOURS_IN_A_DAY).filter { calls(it) >= MIN_CALLS_IN_AN_HOUR }
    // The percent is whole, with any fraction dropped, so 2 of 3 gives 66. An hour with fewer than
    // MIN_CALLS_IN_AN_HOUR calls is never judged. If no hour qualifies, the result is 100.
    val worstPercent = touched.minOfOrNull { answered(it) * 100 / calls(it) } ?: 100
    // A run where everything was answered has no bad hour to name.
    val worst = if (worstPercent >= 100) {
        emptyList()
    } else {
        // The same integer formula is reused here so ties compare exactly. For example, 1 of 4 at
        // 10 am and 2 of 8 at 6 pm are both 25%, so both hours are named.
        touched.filter { answered(it) * 100 / calls(it) == worstPercent }
    }

    return RingHours(
        answeredTotal = totalAnswered,
        callsTotal = totalCalls,
        bestHours = best,
        worstHours = worst,
        worstRatePercent = worstPercent,
        enoughData = true
    )
}

/**
 * The longest and shortest of [records], counting only those with talk time;
 * both null when there are none.
 */
fun talkExtremes(records: List<TalkRecord>): TalkExtremes {
    // The first record wins a tie in either direction. A single record is both the longest and the
    // shortest.
    val spoken = records.filter { it.seconds > 0 }
    if (spoken.isEmpty()) return TalkExtremes(null, null)

    return TalkExtremes(
        longest = spoken.maxByOrNull { it.seconds },
        shortest = spoken.minByOrNull { it.seconds }
    )
}

// ---------------------------------------------------------------------------
//  Readable times
// ---------------------------------------------------------------------------

/** "9 am", "12 pm", "4 pm". */
fun hourLabel(hour: Int): String = when {
    // Expects an hour from 0 to 23. Midnight reads "12 am", noon reads "12 pm" and 13 reads "1
    // pm".
    hour == 0 -> "12 am"
    hour < 12 -> "$hour am"
    hour == 12 -> "12 pm"
    else -> "${hour - 12} pm"
}

/** "13 Jul at 2 pm" - a single call's moment in time. */
fun momentLabel(millis: Long): String =
    "${dayLabel(millis)} at ${hourLabel(hourOfDay(millis))}"

// ---------------------------------------------------------------------------
//  Plain-language captions
// ---------------------------------------------------------------------------

fun bestHourCaption(rings: RingHours): String {
    // Names at most three hours, in ascending order. Any further tied hours are left out.
    if (!rings.enoughData) return "Not enough answered calls yet to say when people pick up."

    return when (rings.bestHours.size) {
        0 -> "No hour of the day stands out yet."
        1 -> "Calls are answered most around ${hourLabel(rings.bestHours[0])}."
        2 -> "Calls are answered just as well around " +
                "${hourLabel(rings.bestHours[0])} and ${hourLabel(rings.bestHours[1])}."
        else -> "Calls are answered just as well around " +
                "${hourLabel(rings.bestHours[0])}, ${hourLabel(rings.bestHours[1])} " +
                "and ${hourLabel(rings.bestHours[2])}."
    }
}

/**
 * Names at most two hours. The empty case is shown both when every judged hour was fully answered
 * and when no hour had enough calls to be judged.
 */
fun worstHourCaption(rings: RingHours): String {
    if (!rings.enoughData) return "Not enough calls yet to say when they do not pick up."

    return when (rings.worstHours.size) {
        0 -> "Every call that was made was picked up."
        1 -> "The calls around ${hourLabel(rings.worstHours[0])} are the ones " +
                "that most often went unanswered."
        else -> "The calls around ${hourLabel(rings.worstHours[0])} and " +
                "${hourLabel(rings.worstHours[1])} are the ones " +
                "that most often went unanswered."
    }
}

/**
 * The percent is printed as given and is not worked out again from answered and total. A single
 * call is handled before the answered checks so its sentence reads in the singular.
 */
fun answerRateCaption(answered: Int, total: Int, percent: Int): String = when {
    total <= 0 -> "No calls yet, so there is nothing to work out."
    total == 1 -> if (answered > 0) {
        "The one call was answered. That is $percent% of them."
    } else {
        "The one call was not answered."
    }
    answered <= 0 -> "None of the $total calls were answered."
    answered == 1 -> "1 of the $total calls was answered. That is $percent% of them."
    else -> "$answered out of $total calls were answered - that is $percent% of them."
}

/**
 * The phrase is the window's phrase, such as "in the last 7 days", and always ends the sentence.
 */
fun totalTalkCaption(totalSeconds: Int, phrase: String): String =
    if (totalSeconds <= 0) {
        "You have not talked yet $phrase."
    } else {
        "You talked for ${friendlyMinutes(totalSeconds)} $phrase."
    }

/**
 * Takes the window's phrase, as totalTalkCaption does.
 */
fun emptyStateCaption(phrase: String): String = "Nothing was called $phrase."

/**
 * Uses the singular "1 person" when only one person was spoken to. The repeat clause is added only
 * when someone called more than once.
 */
fun peopleCaption(uniquePeople: Int, repeatPeople: Int, phrase: String): String = when {
    uniquePeople <= 0 -> "You have not spoken to anyone yet $phrase."
    repeatPeople <= 0 ->
        "You spoke to ${if (uniquePeople == 1) "1 person" else "$uniquePeople people"} $phrase."
    else -> {
        "You spoke to ${if (uniquePeople == 1) "1 person" else "$uniquePeople people"} $phrase, and $repeatPeople of them " +
                "${if (repeatPeople == 1) "was" else "were"} called more than once."
    }
}

/**
 * The two WhatsApp counts are added together and reported as one total.
 */
fun whatsappCaption(whatsapp: Int, whatsappBusiness: Int, phrase: String): String {
    val total = whatsapp + whatsappBusiness
    return if (total <= 0) {
        "No calls came in on WhatsApp $phrase."
    } else {
        "${if (total == 1) "1 call" else "$total calls"} came in on WhatsApp and " +
                "WhatsApp Business $phrase."
    }
}

/**
 * Zero or negative minutes are treated as having no data.
 */
fun firstResponseCaption(minutes: Int): String = when {
    minutes <= 0 -> "There is no waiting yet to talk about."
    minutes == 1 -> "On average you waited 1 minute before someone picked up."
    else -> "On average you waited $minutes minutes before someone picked up."
}

/**
 * With no longest call, nothing was answered. The shortest is left out when its label matches the
 * longest's, so two calls with the same named person give only one sentence.
 */
fun talkExtremesCaption(extremes: TalkExtremes): String {
    val longest = extremes.longest ?: return "No call was answered in this period."
    val shortest = extremes.shortest

    val longestLine = "Your longest call was ${talkTime(longest.seconds)} with ${longest.label}."
    if (shortest == null || shortest.label == longest.label) return longestLine

    return "$longestLine The shortest was ${talkTime(shortest.seconds)} with ${shortest.label}."
}

/**
 * The first entry is taken as the person missed most, so the list's own order decides who is
 * named. The others are only counted.
 */
fun hardToReachCaption(people: List<HardToReach>): String {
    if (people.isEmpty()) return "Nobody was left waiting in this period."

    val top = people.first()
    val moreCount = people.size - 1
    val line = if (top.missedCalls == 1) {
        "${top.name} was the one you missed most."
    } else {
        "${top.name} is the one you miss most, ${top.missedCalls} times over."
    }

    return if (moreCount > 0) {
        "$line $moreCount ${if (moreCount == 1) "person" else "people"} came close."
    } else {
        line
    }
}

// ---------------------------------------------------------------------------
//  Trend and habit analytics
// ---------------------------------------------------------------------------

/**
 * Compare the seven days ending at [window]'s end with the seven days before them.
 *
 * The comparison is only made when [earliestCallMillis] is on or before the start
 * of the earlier week; otherwise the trend is marked as having no comparison.
 */
fun buildCallTrend(
    rows: List<CallLogEntity>,
    window: AnalyticsWindow,
    earliestCallMillis: Long? = rows.minOfOrNull { it.timestamp }
): CallTrend {
    // The current week is the 7 local days ending on the window's last day, and the previous week
    // is the 7 before it. For example, a window ending 20 Jul gives 14 to 20 Jul against 7 to 13
    // Jul. Even a TODAY window compares two full weeks.
    val currentEnd = endOfDay(window.endMillis)
    val currentStart = startOfDay(addDays(currentEnd, -(TREND_DAYS - 1)))
    val previousStart = startOfDay(addDays(currentStart, -TREND_DAYS))
    val previousEnd = endOfDay(addDays(currentStart, -1))

    var currentCalls = 0
    var previousCalls = 0
    var currentTalk = 0
    var previousTalk = 0
    val callsPerDay = HashMap<Long, Int>()

    for (row in rows) {
        // The two ranges do not overlap, so a row counts in at most one week. Rows in neither week
        // still go into callsPerDay.
        when (row.timestamp) {
            in currentStart..currentEnd -> {
                currentCalls++
                if (row.durationSeconds > 0) currentTalk += row.durationSeconds
            }
            in previousStart..previousEnd -> {
                previousCalls++
                if (row.durationSeconds > 0) previousTalk += row.durationSeconds
            }
        }

        // Keyed by local midnight, so the TrendDay lookups below, which also use startOfDay, find
        // the same keys.
        val day = startOfDay(row.timestamp)
        callsPerDay[day] = (callsPerDay[day] ?: 0) + 1
    }

    val currentDays = (0 until TREND_DAYS).map { offset ->
        val day = startOfDay(addDays(currentStart, offset))
        TrendDay(day, callsPerDay[day] ?: 0, WEEKDAY_NAMES[weekdayIndex(day)])
    }
    val previousDays = (0 until TREND_DAYS).map { offset ->
        val day = startOfDay(addDays(previousStart, offset))
        TrendDay(day, callsPerDay[day] ?: 0, WEEKDAY_NAMES[weekdayIndex(day)])
    }

    // The comparison is made only when the earliest call falls on or before the previous week's
    // first midnight. The default earliest call comes from the rows given, which is every row when
    // called from computeCallAnalytics.
    val adequateHistory = earliestCallMillis != null && earliestCallMillis <= previousStart

    // Without enough history, the current week's calls, talk and days are still reported, while
    // every previous-week field is zero or empty and direction is LEVEL.
    if (!adequateHistory) {
        return CallTrend(
            currentCalls = currentCalls,
            previousCalls = 0,
            changeCalls = 0,
            currentTalkSeconds = currentTalk,
            previousTalkSeconds = 0,
            direction = TrendDirection.LEVEL,
            hasComparison = false,
            currentDays = currentDays,
            previousDays = emptyList()
        )
    }

    // The direction follows call counts only. Talk time is compared separately in talkChangeLabel.
    val change = currentCalls - previousCalls
    val direction = when {
        change > 0 -> TrendDirection.UP
        change < 0 -> TrendDirection.DOWN
        else -> TrendDirection.LEVEL
    }

    return CallTrend(
        currentCalls = currentCalls,
        previousCalls = previousCalls,
        changeCalls = change,
        currentTalkSeconds = currentTalk,
        previousTalkSeconds = previousTalk,
        direction = direction,
        hasComparison = true,
        currentDays = currentDays,
        previousDays = previousDays
    )
}

/** The comparison in a sentence a person reads straight off the card. */
fun trendCaption(trend: CallTrend): String {
    // The checks run in order. Missing history comes first, then two empty weeks, then a level
    // week. Two empty weeks would otherwise be reported as LEVEL, so they get their own sentence
    // first.
    if (!trend.hasComparison) {
        return "Not enough history yet to compare your last 7 days with the 7 days before."
    }
    if (trend.currentCalls <= 0 && trend.previousCalls <= 0) {
        return "No calls came in either of the last two weeks."
    }
    if (trend.direction == TrendDirection.LEVEL) {
        return "Your last 7 days had ${trend.currentCalls} calls, the same as the 7 days before."
    }

    // buildCallTrend always sets a direction when hasComparison is true, so only UP or DOWN
    // reaches here.
    val direction = if (trend.direction == TrendDirection.UP) "more" else "fewer"
    return "Your last 7 days had ${trend.currentCalls} calls, " +
            "${kotlin.math.abs(trend.changeCalls)} $direction than the 7 days before."
}

/** The change as a number for the card's headline. */
fun trendChangeLabel(trend: CallTrend): String = when {
    // The final branch covers DOWN, and the count is shown without its sign.
    !trend.hasComparison -> "Not enough history yet"
    trend.direction == TrendDirection.LEVEL -> "No change"
    trend.direction == TrendDirection.UP -> if (trend.changeCalls == 1) {
        "1 more call"
    } else {
        "${trend.changeCalls} more calls"
    }
    else -> {
        val fewer = kotlin.math.abs(trend.changeCalls)
        if (fewer == 1) "1 fewer call" else "$fewer fewer calls"
    }
}

/** Where that headline number came from. */
fun trendWindowLabel(trend: CallTrend): String = when {
    // Uses the same branch order as trendChangeLabel, with the count in a shorter form.
    !trend.hasComparison -> "Not enough history yet"
    trend.direction == TrendDirection.LEVEL -> "The same as the 7 days before"
    trend.direction == TrendDirection.UP -> "${trend.changeCalls} more in the last 7 days"
    else -> "${kotlin.math.abs(trend.changeCalls)} fewer in the last 7 days"
}

/** Talk time in the last 7 days compared with the 7 days before. */
fun talkChangeLabel(trend: CallTrend): String = when {
    // The gap in talk seconds is shown with friendlyDuration, always as a positive amount.
    !trend.hasComparison -> "Not enough history yet"
    trend.currentTalkSeconds == trend.previousTalkSeconds -> "The same as the 7 days before"
    trend.currentTalkSeconds > trend.previousTalkSeconds ->
        "${friendlyDuration(trend.currentTalkSeconds - trend.previousTalkSeconds)} more talking"
    else -> "${friendlyDuration(trend.previousTalkSeconds - trend.currentTalkSeconds)} less talking"
}

/** "38% of the calls". */
fun shareCaption(count: Int, total: Int): String =
    "${sharePercent(count, total)}% of the calls"

/** The bare number, "38%". */
fun shareValue(count: Int, total: Int): String =
    "${sharePercent(count, total)}%"

/** What one category came to, or "None at all". */
fun partCountCaption(count: Int, total: Int): String =
    if (count <= 0) "None at all" else shareCaption(count, total)

/** "14 calls", or "1 call" for the one time it happened. */
fun callCountLabel(count: Int): String =
    if (count == 1) "1 call" else "$count calls"

/**
 * "never missed", "missed once", "missed 8 times".
 */
fun missedCountLabel(count: Int): String = when {
    // Zero or negative counts read as never missed.
    count <= 0 -> "never missed"
    count == 1 -> "missed once"
    else -> "missed $count times"
}

/**
 * Negative counts are treated the same as zero.
 */
fun repeatPeopleCaption(repeatPeople: Int): String = when {
    repeatPeople <= 0 -> "Nobody called you twice"
    repeatPeople == 1 -> "1 person called you again"
    else -> "$repeatPeople people called you again"
}

/**
 * The peak is passed in, not worked out from days. For example, 7 days with 2 empty days and a
 * peak of 5 gives "The busiest day had 5 calls. 2 of the last 7 days were quiet."
 */
fun dailyTrendCaption(days: List<DailyPoint>, peak: Int): String {
    if (days.isEmpty() || peak <= 0) return "No calls in this period yet."

    val unit = if (peak == 1) "call" else "calls"
    val quietDays = days.count { it.calls == 0 }
    val headline = "The busiest day had $peak $unit."

    return when {
        quietDays == 1 -> "$headline 1 of the last ${days.size} days was quiet."
        quietDays > 1 -> "$headline $quietDays of the last ${days.size} days were quiet."
        else -> "$headline Every one of the last ${days.size} days had a call."
    }
}

/**
 * A negative hour, such as the -1 that means none, or a zero count gives the fallback sentence.
 */
fun busiestHourCaption(hour: Int, calls: Int): String = when {
    hour < 0 || calls <= 0 -> "Not enough calls yet to say when they come in."
    calls == 1 -> "1 call came in around ${hourLabel(hour)}."
    else -> "$calls calls came in around ${hourLabel(hour)}."
}

/**
 * Takes the same guard as busiestHourCaption, with -1 meaning no quietest hour.
 */
fun quietestHourCaption(hour: Int, calls: Int): String = when {
    hour < 0 || calls <= 0 -> "Not enough calls yet to say when your phone is quiet."
    calls == 1 -> "Your quietest hour was ${hourLabel(hour)}, with 1 call."
    else -> "Your quietest hour was ${hourLabel(hour)}, with $calls calls."
}

/**
 * Checks the index against the weekday list before using it as an index.
 */
fun busiestWeekdayCaption(day: Int, calls: Int): String = when {
    day < 0 || day >= WEEKDAY_NAMES_LONG.size || calls <= 0 ->
        "Not enough calls yet to say which day you talk most."
    calls == 1 -> "1 call fell on ${WEEKDAY_NAMES_LONG[day]}."
    else -> "$calls calls fell on ${WEEKDAY_NAMES_LONG[day]}."
}

/**
 * Takes the same range guard as busiestWeekdayCaption.
 */
fun quietestWeekdayCaption(day: Int, calls: Int): String = when {
    day < 0 || day >= WEEKDAY_NAMES_LONG.size || calls <= 0 ->
        "Not enough calls yet to say which day is your quietest."
    calls == 1 -> "${WEEKDAY_NAMES_LONG[day]} was your quietest day, with 1 call."
    else -> "${WEEKDAY_NAMES_LONG[day]} was your quietest day, with $calls calls."
}

/**
 * All three counts are taken as given. The sentence is chosen by which of the repeat and one-off
 * groups is empty, and the code never checks that they add up to uniquePeople.
 */
fun callerShapeCaption(
    uniquePeople: Int,
    oneOffPeople: Int,
    repeatPeople: Int,
    phrase: String
): String = when {
    uniquePeople <= 0 -> "You have not spoken to anyone yet $phrase."
    repeatPeople <= 0 ->
        "You spoke to ${if (uniquePeople == 1) "1 person" else "$uniquePeople people"} $phrase, and every one " +
                "of them called only once."
    oneOffPeople <= 0 ->
        "You spoke to ${if (uniquePeople == 1) "1 person" else "$uniquePeople people"} $phrase, and every one " +
                "of them called more than once."
    else -> {
        val oneOff = if (oneOffPeople == 1) "1 of them called once" else "$oneOffPeople of them called once"
        val repeat = if (repeatPeople == 1) {
            "1 of them called more than once"
        } else {
            "$repeatPeople of them called more than once"
        }
        "You spoke to ${if (uniquePeople == 1) "1 person" else "$uniquePeople people"} $phrase. $oneOff, and $repeat."
    }
}

/**
 * The window's phrase ends each of the three sentences.
 */
fun spamCaption(spam: Int, phrase: String): String = when {
    spam <= 0 -> "Nothing was marked as spam $phrase."
    spam == 1 -> "1 call was marked as spam $phrase."
    else -> "$spam calls were marked as spam $phrase."
}

/**
 * Counts people whose rows never carried a usable name.
 */
fun unknownCallerCaption(unnamedPeople: Int, phrase: String): String = when {
    unnamedPeople <= 0 -> "Every caller has a name on your phone $phrase."
    unnamedPeople == 1 -> "1 caller still has no name on your phone $phrase."
    else -> "$unnamedPeople callers still have no name on your phone $phrase."
}

/**
 * A day of -1 from weekdayWithLongestTalk, or a zero average, gives the fallback sentence.
 */
fun longestTalkWeekdayCaption(day: Int, averageSeconds: Int, calls: Int): String =
    if (day < 0 || day >= WEEKDAY_NAMES_LONG.size || averageSeconds <= 0) {
        "Not enough answered calls yet to say which day you talk longest."
    } else {
        "You talk longest on ${WEEKDAY_NAMES_LONG[day]}, about " +
                "${talkTime(averageSeconds)} on average."
    }

/**
 * Zero comes from longestSilenceSeconds when there were fewer than two calls.
 */
fun longestSilenceCaption(seconds: Int): String =
    if (seconds <= 0) {
        "Not enough calls yet to say how long your phone was quiet."
    } else {
        "The longest silence between two calls was ${friendlyDuration(seconds)}."
    }

/** A duration in words: "no time at all", "28 sec", "14 min", "2 h 17 min". */
fun friendlyDuration(totalSeconds: Int): String = when {
    // Differs from friendlyMinutes only at zero or below, where it reads "no time at all" instead
    // of "0 min".
    totalSeconds <= 0 -> "no time at all"
    totalSeconds < 60 -> "$totalSeconds sec"
    else -> friendlyMinutes(totalSeconds)
}

/** The share of [count] in [total] as a whole percent, or 0 when [total] is empty. */
fun sharePercent(count: Int, total: Int): Int =
    if (total <= 0) 0 else ((count * 100f) / total).toInt()

/*
 * Accumulates per-number call totals in mutable fields; private, so only this file uses it.
 */
/** One phone number's running call count and total seconds. */
private class PersonTally(val phone: String) {
    /**
     * Empty until a caller assigns a name.
     */
    var name: String = ""
    var calls = 0
    var seconds = 0
}
