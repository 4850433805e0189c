/*
 * Decides how a fired alert is shown, whether it rings on this phone, when a plan rings next and
 * what a test run tells the user. Every input is a plain string, flag or time, with no Android
 * state. Kinds and target types are matched as exact, case-sensitive strings, so an unknown value
 * falls to each rule's default branch. Only nextTriggerAtMillis depends on the device, through
 * Calendar's default time zone.
 */
package com.example.util

import java.util.Calendar

/**
 * Small pure rules an alarm follows when it fires and reschedules.
 */
object AlarmTriggerPolicy {

    /** How an alert is shown. */
    enum class Style { CALL, VIDEO, REELS, FAMILY_HEALTH, FAMILY_REMOTE, STAFF }

    // The alert kinds an alarm can play.
    const val KIND_CALL = "CALL"
    const val KIND_VIDEO_ACTION = "VIDEO_ACTION"
    const val KIND_MEME = "MEME"
    const val KIND_MEME_VIDEO = "MEME_VIDEO"

    /** True for either meme kind: both play as Reels. */
    fun isReelsKind(kind: String): Boolean = kind == KIND_MEME_VIDEO || kind == KIND_MEME

    /**
     * How a fired alert is shown.
     *
     * Video and meme kinds come first, then the health kinds. After that, a plan
     * aimed at a family member or at staff takes the family or staff style, and
     * everything else is shown as a call.
     */
    fun styleOf(kind: String, targetType: String): Style {
        // Branch order matters. A meme aimed at a family member is still REELS, and a HEALTH or
        // MEDICATION kind aimed at a family member is FAMILY_HEALTH, not FAMILY_REMOTE. A CALL
        // aimed at STAFF_MEMBER becomes STAFF.
        return when {
            kind == KIND_VIDEO_ACTION -> Style.VIDEO
            isReelsKind(kind) -> Style.REELS
            kind == "FAMILY_HEALTH" || kind == "HEALTH" || kind == "MEDICATION" -> Style.FAMILY_HEALTH
            kind == "FAMILY_REMOTE" || (targetType == "FAMILY_MEMBER" && kind != "FAMILY_HEALTH") -> Style.FAMILY_REMOTE
            kind == "STAFF_ASSIGNED" || targetType == "STAFF_MEMBER" -> Style.STAFF
            else -> Style.CALL
        }
    }

    /** True when an alert of this style should ring on this phone at all. */
    fun ringsOnThisPhone(style: Style): Boolean {
        // Family-remote and staff alerts are for someone else and stay silent here; every other
        // style, health included, rings.
        return style != Style.FAMILY_REMOTE && style != Style.STAFF
    }

    /**
     * Works out the next time a plan should ring after [nowMillis].
     *
     * WEEKDAYS skips Saturday and Sunday, WEEKENDS skips every other day, and any
     * other repeat type rings at the next time the hour and minute come round.
     */
    fun nextTriggerAtMillis(nowMillis: Long, hour: Int, minute: Int, repeatType: String): Long {
        // Starts from today's date at the requested hour and minute, with seconds cleared.
        // Out-of-range values are clamped, so hour 25 means 23:00 and minute -5 means :00.
        val candidate = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
            set(Calendar.MINUTE, minute.coerceIn(0, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (repeatType == "WEEKDAYS") {
            // Steps forward a day at a time until the time is strictly after now and falls Monday
            // to Friday. From Friday 08:00 with hour 7, Friday 07:00 has passed and the weekend is
            // skipped, so the result is Monday 07:00.
            while (candidate.timeInMillis <= nowMillis ||
                candidate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                candidate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                candidate.add(Calendar.DAY_OF_YEAR, 1)
            }
        } else if (repeatType == "WEEKENDS") {
            // && binds tighter than ||, so this loops while the time is not after now or the day
            // is neither Saturday nor Sunday. From Saturday 10:00 with hour 9, the result is
            // Sunday 09:00.
            while (candidate.timeInMillis <= nowMillis ||
                candidate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY &&
                candidate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                candidate.add(Calendar.DAY_OF_YEAR, 1)
            }
        } else {
            // One day forward is enough here: from 22:00 with hour 6, the result is tomorrow at
            // 06:00.
            if (candidate.timeInMillis <= nowMillis) {
                candidate.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return candidate.timeInMillis
    }

    /**
     * Whether an alert should ring at all.
     *
     * A test always rings. A call rings only if it has not already been placed;
     * any other alert always rings.
     */
    fun shouldRingNow(kind: String, isTest: Boolean, alreadyCalled: Boolean): Boolean {
        if (isTest) return true
        return if (kind == KIND_CALL) !alreadyCalled else true
    }

    /**
     * Picks what a test should tell the tester: the first thing that would keep
     * the alarm from working later, or [TestNotice.READY].
     */
    fun testNotice(
        saved: Boolean,
        enabled: Boolean,
        notificationsAllowed: Boolean,
        fullScreenAllowed: Boolean
    ): TestNotice = when {
        // Only the first failing check is reported. An alarm that is both unsaved and paused reads
        // STILL_SAVING.
        !saved -> TestNotice.STILL_SAVING
        !enabled -> TestNotice.ALARM_PAUSED
        !notificationsAllowed -> TestNotice.NOTIFICATIONS_BLOCKED
        !fullScreenAllowed -> TestNotice.FULL_SCREEN_BLOCKED
        else -> TestNotice.READY
    }

    /** What the on-screen test says, so a tester knows whether the alert can reach them. */
    fun testNoticeMessage(notice: TestNotice): String = when (notice) {
        TestNotice.READY -> "Testing - the alarm is ringing now."
        TestNotice.STILL_SAVING -> "Testing - the alarm is ringing now. It is still being saved, so give it a moment."
        TestNotice.ALARM_PAUSED -> "Testing - the alarm is ringing now. This alarm is paused, so turn it on to wake up on time."
        TestNotice.NOTIFICATIONS_BLOCKED -> "Testing - the alarm is ringing now. Your phone is blocking notices, so it will not be able to wake the screen later."
        TestNotice.FULL_SCREEN_BLOCKED -> "Testing - the alarm is ringing now. Turn on full screen notices in Settings so it can wake the screen later."
    }

    /** What a test of the alarm tells the tester. */
    enum class TestNotice {
        READY,
        STILL_SAVING,
        ALARM_PAUSED,
        NOTIFICATIONS_BLOCKED,
        FULL_SCREEN_BLOCKED
    }

    /** A repeating plan is rescheduled for its next ring; a plan fixed for one day is not. */
    fun shouldRescheduleAfterTrigger(repeatType: String): Boolean = repeatType != "ONCE"

    /** A single-ring plan switches itself off once it has rung. */
    fun shouldDisableAfterTrigger(repeatType: String): Boolean = repeatType == "ONCE"
}
