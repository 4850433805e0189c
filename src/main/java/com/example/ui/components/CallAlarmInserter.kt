/*
 * Stores a follow-up alarm row and, if a toggle is set, registers it with the alarm scheduler,
 * then returns the row id.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

/**
 * Persists the [alarmEntity] and, when [ringSmartAlarm] is set, schedules the alarm.
 * Returns the new row id.
 */
internal suspend fun insertFollowUpAlarm(
    db: WhoCallerDatabase,
    alarmEntity: CallAlarmEntity,
    context: Context,
    ringSmartAlarm: MutableState<Boolean>
): Long {
    // The insert comes first so the id exists before scheduling. No dispatcher is switched here,
    // so the caller chooses the thread.
    val id = db.callAlarmDao().insertAlarm(alarmEntity)
    if (ringSmartAlarm.value) {
        // The scheduler gets a copy carrying the returned id, not the entity as it was passed in.
        CallAlarmScheduler.scheduleAlarm(context, alarmEntity.copy(id = id))
    }
    return id
}
