/*
 * Stores an alarm's new enabled flag, then asks CallAlarmScheduler to schedule or cancel that
 * alarm so the scheduler follows the stored value.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

class AlarmEnabledUpdater(
    private val db: WhoCallerDatabase,
    private val alarm: CallAlarmEntity,
    private val isChecked: Boolean,
    private val context: android.content.Context,
    private val updated: CallAlarmEntity
) {
    suspend fun run() {
        // The database write comes first, so if it throws, the scheduler is never called.
        db.callAlarmDao().setAlarmEnabled(alarm.id, isChecked)
        if (isChecked) {
            // Scheduling takes the updated copy, while cancelling needs only the id.
            CallAlarmScheduler.scheduleAlarm(context, updated)
        } else {
            CallAlarmScheduler.cancelAlarm(context, alarm.id)
        }
    }
}
