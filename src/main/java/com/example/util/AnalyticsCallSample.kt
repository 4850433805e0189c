/*
 * Holds one call record: caller, start time, duration in seconds, direction and outcome.
 */
package com.example.util

data class AnalyticsCallSample(
    val phone: String,
    val name: String,
    val startedAtMillis: Long,
    val durationSeconds: Int,
    val direction: AnalyticsCallDirection,
    val outcome: AnalyticsCallOutcome,
    val source: String = ""
)
