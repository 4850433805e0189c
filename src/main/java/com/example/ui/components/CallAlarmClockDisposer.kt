/*
 * Cleanup for a DisposableEffect that releases clocks through closeClock, using the shared
 * clocksOpenedHere set.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Closes the clock of every alarm type when the dialog leaves composition. */
internal class CallAlarmClockDisposer(
    private val clocksOpenedHere: MutableSet<String>,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // These five keys match those applyAlarmSavedState can pass to openClock, so a new type
        // key must be added here too.
        for (clockKey in listOf(
            "SMART_CALL_ALARM",
            "VIDEO_ACTION_ALARM",
            "MEME_VIDEO_ALARM",
            "FAMILY_MEMBER_WARD",
            "STAFF_MEMBER_SEAT"
        )) {
            closeClock(clocksOpenedHere, context, clockKey)
        }
    }
}
