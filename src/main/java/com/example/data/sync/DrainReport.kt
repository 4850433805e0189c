package com.example.data.sync

/**
 * Counts from one drain pass:
 *  - [attempted]  — items attempted;
 *  - [accepted]   — items accepted;
 *  - [refused]    — items refused;
 *  - [stillWaiting] — items still waiting;
 *  - [givenUp]    — items given up on;
 *  - [nextAttemptAtMillis] — time of the next attempt, if any.
 */
data class DrainReport(
    val attempted: Int = 0,
    val accepted: Int = 0,
    val refused: Int = 0,
    val stillWaiting: Int = 0,
    val givenUp: Int = 0,
    val nextAttemptAtMillis: Long? = null,
)
