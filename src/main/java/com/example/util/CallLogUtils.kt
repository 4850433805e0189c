/*
 * Turns call durations, timestamps and flags into display strings and booleans. Its functions are
 * independent, and the two time-based ones read the current system clock when called.
 */
package com.example.util

import com.example.data.model.CallType
import java.util.Locale

/** Pure presentation helpers for call history: durations, relative time, presence, spam. */
object CallLogUtils {

    fun formatDuration(seconds: Int): String {
        // Zero and negative durations both show as "0s".
        if (seconds <= 0) return "0s"
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return when {
            // For example, 3725 seconds gives 1 hour, 125 % 60 = 2 minutes and 5 seconds, shown as
            // "1h 02m 05s".
            hours > 0 -> String.format(Locale.US, "%dh %02dm %02ds", hours, minutes, secs)
            minutes > 0 -> String.format(Locale.US, "%dm %02ds", minutes, secs)
            else -> "${secs}s"
        }
    }

    /**
     * Missed and blocked calls show a label instead of their duration.
     */
    fun getCallDurationDisplay(callType: CallType, durationSeconds: Int): String {
        return when (callType) {
            CallType.MISSED -> "Missed"
            CallType.BLOCKED -> "Blocked"
            else -> formatDuration(durationSeconds)
        }
    }

    /**
     * Renders a past timestamp as a coarse "how long ago" label. Future timestamps (clock
     * skew, fake data) are treated as "just now" rather than showing a negative duration.
     */
    fun formatRelativeTime(timestamp: Long): String {
        // Zero or negative timestamps mean "never recorded", not an instant at or before the
        // epoch.
        if (timestamp <= 0L) return "Never"
        val diff = System.currentTimeMillis() - timestamp
        if (diff < 0L) return "Just now"

        // Integer division truncates at each step. For example, a gap of 90 minutes gives 1 hour,
        // shown as "1h ago".
        val minutes = diff / (60 * 1000)
        if (minutes < 1) return "Just now"
        if (minutes < 60) return "${minutes}m ago"
        val hours = minutes / 60
        if (hours < 24) return "${hours}h ago"
        val days = hours / 24
        return "${days}d ago"
    }

    /**
     * A device is considered "online" if we heard from it within [thresholdMs] (default 10 min).
     */
    fun isDeviceOnline(lastSeenTimestamp: Long, thresholdMs: Long = 10 * 60 * 1000L): Boolean {
        if (lastSeenTimestamp <= 0L) return false
        val diff = System.currentTimeMillis() - lastSeenTimestamp
        // A timestamp in the future makes diff negative, so the device counts as offline here,
        // unlike formatRelativeTime, which shows "Just now".
        return diff in 0L..thresholdMs
    }

    /**
     * A blocked call counts as spam even when isSpam is false.
     */
    fun isSpamCall(callType: CallType, isSpam: Boolean): Boolean = isSpam || callType == CallType.BLOCKED
}
