/*
 * Bundles a computed summary of call history: counts, talk durations, per-hour and per-weekday
 * buckets, top callers, insight and trend. The getters below recompute derived figures on every
 * access rather than storing them.
 */
package com.example.ui.screens

import kotlin.ranges.coerceAtLeast

data class CallAnalytics(
    val totalCalls: Int,
    val incoming: Int,
    val outgoing: Int,
    val missed: Int,
    val blocked: Int,
    val spam: Int,
    val totalTalkSeconds: Int,
    val longestTalkSeconds: Int,
    val uniquePeople: Int,
    val repeatPeople: Int,
    val unnamedPeople: Int,
    val busiestHour: Int,
    val perDay: List<DayBucket>,
    val perHour: List<Int>,
    val perWeekday: List<Int>,
    val busiestWeekday: Int,
    val topCallers: List<CallerSummary>,
    val insight: CallInsight = CallInsight(),
    val quietestHour: Int = -1,
    val quietestWeekday: Int = -1,
    val longestTalkWeekday: Int = -1,
    val longestTalkWeekdayAverageSeconds: Int = 0,
    val longestTalkWeekdayCalls: Int = 0,
    val longestSilenceSeconds: Int = 0,
    val trend: CallTrend = CallTrend()
) {
    val hasCalls: Boolean get() = totalCalls > 0
    /**
     * Integer division truncates: 125 seconds over 2 calls gives 62; zero calls returns 0 instead
     * of throwing.
     */
    val averageTalkSeconds: Int get() = if (totalCalls == 0) 0 else totalTalkSeconds / totalCalls
    val talkMinutes: Int get() = totalTalkSeconds / 60
    /**
     * Clamped so inconsistent counts never yield a negative value.
     */
    val oneOffPeople: Int get() = (uniquePeople - repeatPeople).coerceAtLeast(0)
    val busiestHourCalls: Int get() = perHour.getOrElse(busiestHour) { 0 }
    /**
     * The default index -1 lies outside the list, so getOrElse returns 0.
     */
    val quietestHourCalls: Int get() = perHour.getOrElse(quietestHour) { 0 }
    val quietestWeekdayCalls: Int get() = perWeekday.getOrElse(quietestWeekday) { 0 }
    val notPickedUp: Int get() = insight.missedCalls + insight.rejectedCalls
}
