/*
 * Bundles aggregate call statistics into one value: counts, talk time, hourly and daily
 * breakdowns, and two caller lists.
 */
package com.example.util

/**
 * Percentages are whole Ints, the per-day and first-response averages are Doubles, and total talk
 * time is a Long.
 */
data class AnalyticsSummary(
    val totalCalls: Int,
    val answeredCalls: Int,
    val missedCalls: Int,
    val rejectedCalls: Int,
    val answerRatePercent: Int,
    val averageTalkSeconds: Int,
    val totalTalkSeconds: Long,
    val uniqueCallers: Int,
    val repeatCallerCount: Int,
    val repeatCallerPercent: Int,
    val averageCallsPerDay: Double,
    val busiestHour: Int,
    val quietestHour: Int,
    val bestCallbackHour: Int,
    val averageFirstResponseMinutes: Double,
    val firstCallAtMillis: Long,
    val lastCallAtMillis: Long,
    val byHour: Map<Int, Int>,
    val daily: List<AnalyticsDailyPoint>,
    val topCallers: List<AnalyticsTopCaller>,
    val mostMissed: List<AnalyticsTopCaller>
)
