/*
 * Reduces a list of call samples to one analytics summary in a single pass, then derives rates,
 * peak hours, a daily series and ranked caller lists from that pass's counters. The pass fills
 * hourly counters, per-day buckets and per-caller buckets. Caller buckets are keyed by canonical
 * phone key. One Calendar per call is reused for every local hour and midnight lookup, and each
 * helper sets its time before reading. samplesFromCallLogs turns stored call log rows into the
 * samples that summarize takes. Hours and days follow the default time zone.
 */
package com.example.util

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.ContactKeyRules
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Reduces a call history into the [AnalyticsSummary] the analytics screen renders.
 *
 * Besides the plain aggregations, the summary carries the average gap between a caller's first
 * attempt and the first time a call with them was answered, averaged over callers.
 *
 * Callers are keyed on their canonical phone key (see [ContactKeyRules]) so differently
 * formatted numbers of one person collapse into one entry for the top/missed caller lists.
 */
object CallAnalyticsEngine {

    /** How many callers each ranked list keeps. */
    const val TOP_LIST_LIMIT = 10

    /** Source tag for samples built from the device call log. */
    const val CALL_LOG_SOURCE = "CALL_LOG"

    /**
     * Minimum calls in an hour before a circadian peak is claimed — a single 2am call is
     * noise, not a pattern.
     */
    const val MIN_CALLS_FOR_AN_HOUR = 3

    /** Marks an hour metric that has too little data behind it. */
    const val NOT_ENOUGH_DATA = -1

    /**
     * Reduces [samples] into a summary. The covered period runs from the first call to
     * [nowMillis], or to the last call if that is later; calls-per-day divides by that span.
     *
     * An empty input yields an all-zero, all-absent summary rather than throwing — the common
     * first-launch case.
     */
    fun summarize(
        samples: List<AnalyticsCallSample>,
        nowMillis: Long = System.currentTimeMillis(),
    ): AnalyticsSummary {
        // Returning early also avoids the MAX_VALUE and MIN_VALUE sentinels below reaching
        // daysCovered or the summary.
        if (samples.isEmpty()) return emptySummary()

        // One instance serves every lookup in this call. hourOfDay and startOfDayMillis each
        // overwrite its time first, so no earlier lookup leaks into a later one.
        val clock = Calendar.getInstance()
        val hourCounts = IntArray(24)
        val answeredHourCounts = IntArray(24)
        val days = LinkedHashMap<Long, DayBucket>()
        val callers = LinkedHashMap<String, CallerBucket>()
        var totalTalkSeconds = 0L
        var missedCount = 0
        var rejectedCount = 0
        // Sentinels: any real timestamp replaces them on the first sample, and samples is
        // non-empty here.
        var lastCallMillis = Long.MIN_VALUE
        var firstCallMillis = Long.MAX_VALUE
        var answeredCount = 0

        for (sample in samples) {
            val startedAt = sample.startedAtMillis
            // Negative durations count as zero, so they cannot reduce the talk totals.
            val duration = sample.durationSeconds.coerceAtLeast(0)
            val hour = hourOfDay(clock, startedAt)
            hourCounts[hour]++
            when (sample.outcome) {
                AnalyticsCallOutcome.ANSWERED -> {
                    answeredCount++
                    answeredHourCounts[hour]++
                    totalTalkSeconds += duration
                }
                AnalyticsCallOutcome.MISSED -> missedCount++
                AnalyticsCallOutcome.REJECTED -> rejectedCount++
                AnalyticsCallOutcome.UNKNOWN -> Unit
            }
            if (startedAt < firstCallMillis) firstCallMillis = startedAt
            if (startedAt > lastCallMillis) lastCallMillis = startedAt

            // Days are keyed by local midnight, so two calls on the same local day share a bucket
            // whatever their hour.
            val dayStart = startOfDayMillis(clock, startedAt)
            val day = days.getOrPut(dayStart) { DayBucket(dayStart) }
            day.calls++
            when (sample.outcome) {
                AnalyticsCallOutcome.ANSWERED -> day.answered++
                AnalyticsCallOutcome.MISSED -> day.missed++
                else -> Unit
            }

            // If the canonical key is empty, the trimmed raw number is used as the key, so such
            // numbers group only by exact text.
            val key = ContactKeyRules.canonicalKey(sample.phone).ifEmpty { sample.phone.trim() }
            // The displayed phone is the trimmed number of the first sample seen for this key.
            // Later formats of the same key do not replace it.
            val caller = callers.getOrPut(key) { CallerBucket(phone = sample.phone.trim()) }
            caller.calls++
            when (sample.outcome) {
                AnalyticsCallOutcome.ANSWERED -> caller.talkSeconds += duration
                AnalyticsCallOutcome.MISSED -> caller.missedCalls++
                else -> Unit
            }
            // The latest non-blank name wins. Because of >=, a later sample in list order wins a
            // timestamp tie, and the MIN_VALUE start accepts the first name.
            if (sample.name.isNotBlank() && startedAt >= caller.lastNamedAtMillis) {
                caller.name = sample.name
                caller.lastNamedAtMillis = startedAt
            }
            if (startedAt < caller.firstCallAtMillis) caller.firstCallAtMillis = startedAt
            // The earliest answered call is tracked apart from the earliest call of any outcome,
            // for the ring-span mean below.
            if (sample.outcome == AnalyticsCallOutcome.ANSWERED && startedAt < caller.firstAnsweredAtMillis) {
                caller.firstAnsweredAtMillis = startedAt
            }
        }

        val totalAttempts = samples.size
        val uniqueCallers = callers.size
        // A repeat caller is one whose merged key has more than one sample.
        val repeatCallers = callers.values.count { it.calls > 1 }

        // Taking the later of now and the last call keeps the period from ending before data that
        // is timestamped in the future.
        val periodEndMillis = if (nowMillis > lastCallMillis) nowMillis else lastCallMillis
        val spanDays = daysCovered(clock, firstCallMillis, periodEndMillis)

        // Minutes from each caller's first attempt to their first answered call; a caller who
        // was never answered has nothing to measure and drops out of the mean.
        val ringSpans = callers.values
            .filter { it.firstCallAtMillis != Long.MAX_VALUE && it.firstAnsweredAtMillis != Long.MAX_VALUE }
            .map { (it.firstAnsweredAtMillis - it.firstCallAtMillis) / MILLIS_PER_MINUTE }

        // Example: 2 answered out of 3 attempts gives 67.
        val answerRate = answerRatePercent(answeredCount, totalAttempts)
        // Integer division truncates: 125 seconds over 2 answered calls gives 62.
        val averageTalkSeconds = if (answeredCount == 0) 0 else (totalTalkSeconds / answeredCount).toInt()
        val repeatCallerRate = answerRatePercent(repeatCallers, uniqueCallers)
        // daysCovered is at least 1, so this never divides by zero.
        val averageCallsPerDay = totalAttempts.toDouble() / spanDays

        // The quietest hour must also reach the minimum. If any hour has fewer than 3 calls, the
        // fewest-count hour falls below it and -1 is returned.
        val circadianPeakHour = pickHour(hourCounts, MIN_CALLS_FOR_AN_HOUR, true)
        val quietestCandidateHour = pickHour(hourCounts, MIN_CALLS_FOR_AN_HOUR, false)
        // The talk peak needs only one answered call in its hour.
        val busiestHourOfTalk = pickHour(answeredHourCounts, 1, true)

        // Spans are fractional minutes: a first answer 90 000 ms after the first attempt counts as
        // 1.5.
        val averageRingBeforeAnswerMinutes = if (ringSpans.isEmpty()) 0.0 else ringSpans.average()
        // All 24 hours appear as keys, including hours with zero calls.
        val hourlyHistogram = (0..23).associateWith { hourCounts[it] }
        // The map keeps the input's order, so days are sorted here to give a chronological series.
        val dailyVolume = days.values
            .sortedBy { it.dayStartMillis }
            .map { AnalyticsDailyPoint(it.dayStartMillis, it.calls, it.answered, it.missed) }

        return AnalyticsSummary(
            totalAttempts,
            answeredCount,
            missedCount,
            rejectedCount,
            answerRate,
            averageTalkSeconds,
            totalTalkSeconds,
            uniqueCallers,
            repeatCallers,
            repeatCallerRate,
            averageCallsPerDay,
            circadianPeakHour,
            quietestCandidateHour,
            busiestHourOfTalk,
            averageRingBeforeAnswerMinutes,
            firstCallMillis,
            lastCallMillis,
            hourlyHistogram,
            dailyVolume,
            topCallers(callers),
            mostMissed(callers),
        )
    }

    /**
     * Converts call log rows into samples; blocked calls are dropped. A call with talk time
     * counts as answered, an unanswered outgoing call as rejected, anything else as missed.
     */
    fun samplesFromCallLogs(logs: List<CallLogEntity>): List<AnalyticsCallSample> =
        logs.mapNotNull { entry ->
            val direction = when (entry.callType) {
                // This when covers every CallType, and BLOCKED exits the lambda with null, so
                // mapNotNull drops that row.
                CallType.INCOMING -> AnalyticsCallDirection.INCOMING
                CallType.OUTGOING -> AnalyticsCallDirection.OUTGOING
                CallType.MISSED -> AnalyticsCallDirection.MISSED
                CallType.BLOCKED -> return@mapNotNull null
            }
            val duration = entry.durationSeconds.coerceAtLeast(0)
            // Talk time decides first, so a row typed MISSED with a positive duration still counts
            // as answered.
            val outcome = when {
                duration > 0 -> AnalyticsCallOutcome.ANSWERED
                direction == AnalyticsCallDirection.OUTGOING -> AnalyticsCallOutcome.REJECTED
                else -> AnalyticsCallOutcome.MISSED
            }
            // A blank caller name falls back to the number, so every sample carries a non-blank
            // name.
            AnalyticsCallSample(
                phone = entry.phone,
                name = entry.callerName.ifBlank { entry.phone },
                startedAtMillis = entry.timestamp,
                durationSeconds = duration,
                direction = direction,
                outcome = outcome,
                source = CALL_LOG_SOURCE,
            )
        }

    /** Integer percentage of [answered] over [total], 0 when there is nothing at all. */
    fun answerRatePercent(answered: Int, total: Int): Int {
        // A zero or negative total yields 0, which covers empty lists and callers.
        if (total <= 0) return 0
        // Clamping keeps the result within 0..100 even when answered is negative or above total.
        val clamped = answered.coerceIn(0, total)
        // Adding half of total before dividing rounds half up. Example: 1 of 8 gives (100 + 4) / 8
        // = 13.
        return ((clamped * 100L + total / 2) / total).toInt() // rounded integer division
    }

    /** Per-clock-hour (0..23) distribution of call starts, independent of day boundaries. */
    fun hourlyDistribution(samples: List<AnalyticsCallSample>): Map<Int, Int> {
        // This uses the same local-hour bucketing as summarize, so its counts match the summary's
        // hourly histogram.
        val clock = Calendar.getInstance()
        val counts = IntArray(24)
        samples.forEach { counts[hourOfDay(clock, it.startedAtMillis)]++ }
        return (0..23).associateWith { counts[it] }
    }

    /**
     * Per-caller accumulator filled during the summarize pass. The timestamp fields start at
     * MIN_VALUE or MAX_VALUE, so the first real sample always replaces them.
     */
    private class CallerBucket(val phone: String) {
        var calls = 0
        var missedCalls = 0
        var talkSeconds = 0
        var name: String = ""
        var lastNamedAtMillis: Long = Long.MIN_VALUE
        var firstCallAtMillis: Long = Long.MAX_VALUE
        var firstAnsweredAtMillis: Long = Long.MAX_VALUE

        fun toTopCaller(): AnalyticsTopCaller = AnalyticsTopCaller(
            phone = phone,
            name = name.ifBlank { phone },
            calls = calls,
            talkSeconds = talkSeconds,
            missedCalls = missedCalls,
        )
    }

    /**
     * Ranks by call count, then talk time, then phone text, so equal callers get a stable order
     * before the first TOP_LIST_LIMIT are kept.
     */
    private fun topCallers(callers: Map<String, CallerBucket>): List<AnalyticsTopCaller> {
        return callers.values
            .map { it.toTopCaller() }
            .sortedWith(
                compareByDescending<AnalyticsTopCaller> { it.calls }
                    .thenByDescending { it.talkSeconds }
                    .thenBy { it.phone },
            )
            .take(TOP_LIST_LIMIT)
    }

    /**
     * Only callers with at least one missed call qualify. Ties fall back to total calls, then talk
     * time, then phone.
     */
    private fun mostMissed(callers: Map<String, CallerBucket>): List<AnalyticsTopCaller> {
        return callers.values
            .filter { it.missedCalls > 0 }
            .map { it.toTopCaller() }
            .sortedWith(
                compareByDescending<AnalyticsTopCaller> { it.missedCalls }
                    .thenByDescending { it.calls }
                    .thenByDescending { it.talkSeconds }
                    .thenBy { it.phone },
            )
            .take(TOP_LIST_LIMIT)
    }

    /**
     * The hour with the most (or fewest) calls. Requires at least [minimumCalls] in the picked
     * hour to claim a pattern — one 2am call is noise, not "a circadian peak".
     */
    private fun pickHour(counts: IntArray, minimumCalls: Int, wantMost: Boolean): Int {
        // The start values let hour 0 win its first comparison in either direction. Strict
        // comparisons mean the earliest hour wins a tie.
        var bestHour = -1
        var bestCount = if (wantMost) -1 else Int.MAX_VALUE
        counts.forEachIndexed { hour, count ->
            val better = if (wantMost) count > bestCount else count < bestCount
            if (better) {
                bestCount = count
                bestHour = hour
            }
        }
        // -1 is the same value as NOT_ENOUGH_DATA.
        return if (bestCount >= minimumCalls) bestHour else -1
    }

    /** Mutable accumulator for one calendar day. */
    internal class DayBucket(val dayStartMillis: Long) {
        var calls = 0
        var answered = 0
        var missed = 0
    }

    /**
     * Mutates the shared Calendar and reads the local 0..23 hour.
     */
    private fun hourOfDay(clock: Calendar, millis: Long): Int {
        clock.timeInMillis = millis
        return clock.get(Calendar.HOUR_OF_DAY)
    }

    /** Local midnight of the day containing [millis]. */
    private fun startOfDayMillis(clock: Calendar, millis: Long): Long {
        // This overwrites the shared Calendar, so a caller must not expect it to still hold an
        // earlier time.
        clock.timeInMillis = millis
        clock.set(Calendar.HOUR_OF_DAY, 0)
        clock.set(Calendar.MINUTE, 0)
        clock.set(Calendar.SECOND, 0)
        clock.set(Calendar.MILLISECOND, 0)
        return clock.timeInMillis
    }

    /**
     * Counts calendar days inclusively: a first call on one day and a period end two days later
     * give 2.0 + 1 = 3.
     */
    private fun daysCovered(clock: Calendar, firstCallAtMillis: Long, periodEndMillis: Long): Int {
        val firstDayStart = startOfDayMillis(clock, firstCallAtMillis)
        // Rounded so a day lengthened or shortened by a DST switch still counts as one day.
        val days = ((startOfDayMillis(clock, periodEndMillis) - firstDayStart) / MILLIS_PER_DAY).roundToInt() + 1
        // This guards the result so it is never below one day, because summarize divides by it.
        return days.coerceAtLeast(1)
    }

    /**
     * Hour metrics are -1 and the histogram still lists all 24 hours, matching the shape of a
     * non-empty summary.
     */
    private fun emptySummary(): AnalyticsSummary = AnalyticsSummary(
        0,
        0,
        0,
        0,
        0,
        0,
        0L,
        0,
        0,
        0,
        0.0,
        -1,
        -1,
        -1,
        0.0,
        0L,
        0L,
        (0..23).associateWith { 0 },
        emptyList(),
        emptyList(),
        emptyList(),
    )

    /**
     * A Double, so minute spans keep their fractional part.
     */
    private const val MILLIS_PER_MINUTE = 60_000.0
    private const val HOURS_IN_A_DAY = 24
    /**
     * A Double, so the division in daysCovered is floating and can be rounded.
     */
    private const val MILLIS_PER_DAY = HOURS_IN_A_DAY * 3_600_000.0
}
