/*
 * Inserts the alarm and, for non-family targets, schedules it locally with the database-assigned
 * id, then returns that id.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

internal suspend fun saveAlarmToDatabase(
    db: WhoCallerDatabase,
    newAlarm: CallAlarmEntity,
    isFamilyTarget: Boolean,
    context: Context
): Long {
    // Insert exceptions propagate to the caller, so scheduling is skipped.
    val savedId = db.callAlarmDao().insertAlarm(newAlarm)
    if (!isFamilyTarget) {
        // Schedule the saved alarm on this device unless it targets a family member.
        CallAlarmScheduler.scheduleAlarm(context, newAlarm.copy(id = savedId))
    }
    return savedId
}
