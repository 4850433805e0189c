/*
 * Finishes a successful alarm save on the UI side: it swaps the pending entry for the stored one,
 * clears the save flag, then maps the alarm type to a clock key for openClock.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState

/**
 * Runs on the MAIN thread once a background save has written [finalAlarm].
 *
 * Settles the pending change for [token] with the stored row's id, lowers the
 * save gate, and opens the clock for the alarm's type.
 */
internal suspend fun applyAlarmSavedState(
    token: Long,
    finalAlarm: CallAlarmEntity,
    pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    saveInFlight: MutableState<Boolean>,
    context: Context,
    clocksOpenedHere: MutableSet<String>
) {
    val currentList = pendingAlarmChanges.value
    // withStoredId finds the entry by token and gives it the stored id; a new list is written back
    // rather than the old one changed.
    pendingAlarmChanges.value =
        AlarmSaveState.withStoredId(currentList, token, finalAlarm, finalAlarm.id)
    saveInFlight.value = false
    // MEME_VIDEO and MEME share one key, and any type not listed falls back to SMART_CALL_ALARM;
    // for example, FAMILY_REMOTE gives FAMILY_MEMBER_WARD.
    val typeContext = when (finalAlarm.alarmType) {
        "MEME_VIDEO", "MEME" -> "MEME_VIDEO_ALARM"
        "VIDEO_ACTION" -> "VIDEO_ACTION_ALARM"
        "FAMILY_REMOTE" -> "FAMILY_MEMBER_WARD"
        "STAFF_ASSIGNED" -> "STAFF_MEMBER_SEAT"
        else -> "SMART_CALL_ALARM"
    }
    openClock(context, clocksOpenedHere, typeContext, "${finalAlarm.alarmType} Alarm Saved & Active")
}
