package com.example.ui.screens

/**
 * One set of patterns read from the call records.
 *
 * Counts default to `0`; the hour fields default to `-1` when no hour has been picked.
 */
data class CallInsight(
    // ── Outcomes ──────────────────────────────────────────────────────────────
    val answeredCalls: Int = 0,
    val missedCalls: Int = 0,
    val rejectedCalls: Int = 0,
    val answerRatePercent: Int = 0,

    // ── Talk time ─────────────────────────────────────────────────────────────
    val averageAnsweredSeconds: Int = 0,
    val totalTalkSeconds: Int = 0,

    // ── People ────────────────────────────────────────────────────────────────
    val uniquePeople: Int = 0,
    /** People who called more than once. */
    val repeatPeople: Int = 0,
    val repeatPercent: Int = 0,
    val averageCallsPerDay: Int = 0,

    val firstResponseMinutes: Int = 0,

    // ── The whole log ─────────────────────────────────────────────────────────
    val firstCallAtMillis: Long = 0L,
    val lastCallAtMillis: Long = 0L,

    // ── The day ───────────────────────────────────────────────────────────────
    val busiestHour: Int = -1,
    val quietestHour: Int = -1,
    val bestCallbackHour: Int = -1,
    /** Answered calls, indexed by hour 0..23; 24 zeros by default. */
    val answeredByHour: List<Int> = List(24) { 0 },

    // ── The phone ─────────────────────────────────────────────────────────────
    val rings: RingHours = RingHours(),
    val extremes: TalkExtremes = TalkExtremes(null, null),
    val days: List<DayReading> = emptyList(),
    val hardToReach: List<HardToReach> = emptyList(),
)
