/*
 * Pure calculations for lesson state: checking answer indexes, scoring a finished module,
 * advancing a daily streak and refilling hearts each local day. Day values come from dayNumber and
 * are compared as plain integers, so streakAfterDay and heartsFor expect their day arguments to
 * come from that same function.
 */
package com.example.ui.screens

import com.example.util.PeterEnglishLessonRules
import com.example.util.PeterEnglishModuleResult
import java.util.TimeZone

/**
 * Pure policy for published Peter-English course state.
 */
object PeterEnglishProgress {

    const val DEFAULT_MAX_HEARTS = 5

    /**
     * Content uses zero-based question indexes. A missing, unparsable or
     * out-of-range index yields null.
     */
    fun correctAnswer(publishedIndex: Any?, optionCount: Int): Int? {
        // With no options, no index can be valid.
        if (optionCount <= 0) return null
        val index =
            when (publishedIndex) {
                is Number -> publishedIndex.toInt()
                is String -> publishedIndex.trim().toIntOrNull() ?: return null
                else -> return null
            }
        // With 4 options, "2" gives 2 and 4 gives null; a number such as 1.9 is truncated to 1 by
        // toInt.
        return index.takeIf { it in 0 until optionCount }
    }

    /**
     * Wraps the counts in a PeterEnglishModuleResult and leaves the formula to
     * PeterEnglishLessonRules.
     */
    fun earnedPoints(
        modulePoints: Int,
        correctAnswers: Int,
        totalQuestions: Int,
    ): Int =
        PeterEnglishLessonRules.pointsEarned(
            PeterEnglishModuleResult(
                lessonId = "",
                modulePoints = modulePoints,
                correctAnswers = correctAnswers,
                totalQuestions = totalQuestions,
            ),
        )

    /** Calendar-day streak rule for one completion. */
    fun streakAfterDay(
        previousStreak: Int,
        lastFinishedDay: Long?,
        today: Long,
    ): Int {
        // A negative stored streak is treated as 0.
        val previous = previousStreak.coerceAtLeast(0)
        if (lastFinishedDay == null) return 1
        return when (today) {
            // Finishing again on the same day keeps the streak but never below 1. The next day
            // adds one, so 4 becomes 5. A gap, or an earlier day, restarts the streak at 1.
            lastFinishedDay -> previous.coerceAtLeast(1)
            lastFinishedDay + 1 -> previous + 1
            else -> 1
        }
    }

    /** Hearts are user resources for one calendar day, not for a lesson. */
    fun heartsLeft(
        storedHearts: Int,
        maxHearts: Int,
    ): Int {
        val maximum = maxHearts.coerceAtLeast(1)
        // Negative means "not initialized yet", unlike an intentional 0.
        if (storedHearts < 0) return maximum
        // For example, 7 stored hearts with a maximum of 5 gives 5.
        return storedHearts.coerceIn(0, maximum)
    }

    fun heartsFor(
        storedHearts: Int,
        storedDay: Long,
        today: Long,
        maxHearts: Int,
    ): Int =
        if (storedDay == today) {
            heartsLeft(storedHearts, maxHearts)
        } else {
            // A stored day other than today refills hearts to the maximum, whatever count was
            // stored.
            maxHearts.coerceAtLeast(1)
        }

    /**
     * Numbers are truncated with toInt, so 2.7 gives 2; zero or negative values fall back to the
     * default.
     */
    fun maxHearts(published: Any?): Int =
        when (published) {
            is Number -> published.toInt()
            is String -> published.trim().toIntOrNull() ?: DEFAULT_MAX_HEARTS
            else -> DEFAULT_MAX_HEARTS
        }.takeIf { it > 0 } ?: DEFAULT_MAX_HEARTS

    /** Local calendar-day number for today's lesson and heart reset. */
    fun dayNumber(millis: Long): Long {
        // Uses the default zone's offset at that instant, daylight saving included, so each day
        // boundary falls at local midnight.
        val zone = TimeZone.getDefault().getOffset(millis)
        // floorDiv keeps instants before 1970 on the right day, so -1 ms gives day -1 rather than
        // 0.
        return Math.floorDiv(millis + zone, 86_400_000L)
    }
}
