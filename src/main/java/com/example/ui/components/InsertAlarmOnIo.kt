/*
 * Persists one alarm and returns the row as the database holds it, with its id filled in.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

/**
 * Runs on a background (IO) thread: writes [savedAlarm] to the Room table
 * and, unless it is paused or a family dispatch, schedules it. Returns the
 * persisted entity, carrying the Room-assigned id when the alarm was new.
 */
internal suspend fun insertAlarmOnIo(
    db: WhoCallerDatabase,
    savedAlarm: CallAlarmEntity,
    isFamilyDispatch: Boolean,
    context: Context
): CallAlarmEntity {
    val generatedId = db.callAlarmDao().insertAlarm(savedAlarm)
    // An id of 0 marks a new row, so the generated id is copied in; id 0 with generatedId 42
    // yields id 42.
    val alarm = if (savedAlarm.id == 0L) savedAlarm.copy(id = generatedId) else savedAlarm
    // Disabled alarms and family dispatches are stored but not scheduled here.
    if (alarm.isEnabled && !isFamilyDispatch) {
        CallAlarmScheduler.scheduleAlarm(context, alarm)
    }
    return alarm
}
