/*
 * Runs the two delete steps in order: it cancels the scheduled alarm, then deletes the row by id.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

// Cancels the alarm's schedule and removes the row. The dialog already hides
// the row; the caller brings it back if this throws.
internal class AlarmDeleteRunner(
    private val context: Context,
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
) {
    suspend fun run() {
        // If cancelling throws, the row delete is skipped and the exception passes to the caller.
        CallAlarmScheduler.cancelAlarm(context, alarm.id)
        db.callAlarmDao().deleteAlarmById(alarm.id)
    }
}
