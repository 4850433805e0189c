/*
 * Carries the colors a call notice is drawn with, chosen by whether console mode is on. resolve
 * asks CallNotificationStylePolicy for the mood. A plain mood yields a look with every color null,
 * so applyTextColors leaves the views' text colors as they are. Console mode fills each color from
 * the values passed in.
 */
package com.example.util

import android.widget.RemoteViews

data class CallNoticeLook(
    val mood: CallNotificationStylePolicy.Mood,
    val callerNameColor: Int?,
    val statusColor: Int?,
    val accentColor: Int?,
    val declineButtonColor: Int?,
    val answerButtonColor: Int?,
) {
    /** Applies tints to the caller-name and status-line text ids of [views]. */
    fun applyTextColors(views: RemoteViews, callerNameId: Int, statusId: Int) {
        // A null color skips the call, so a plain look changes nothing.
        callerNameColor?.let { views.setTextColor(callerNameId, it) }
        statusColor?.let { views.setTextColor(statusId, it) }
    }

    companion object {
        fun plain() = CallNoticeLook(CallNotificationStylePolicy.Mood.PLAIN, null, null, null, null, null)

        fun resolve(
            isConsoleMode: Boolean,
            consoleAccent: Int,
            consoleCallerName: Int,
            consoleStatus: Int,
            consoleRed: Int,
            consoleBlue: Int,
        ): CallNoticeLook {
            val mood = CallNotificationStylePolicy.mood(isConsoleMode)
            // Plain mode ignores all five console colors, even though they were passed.
            if (mood == CallNotificationStylePolicy.Mood.PLAIN) return plain()
            return CallNoticeLook(
                mood = mood,
                callerNameColor = consoleCallerName,
                statusColor = consoleStatus,
                accentColor = consoleAccent,
                declineButtonColor = consoleRed,
                answerButtonColor = consoleBlue,
            )
        }
    }
}
