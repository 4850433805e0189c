/*
 * Handles an alarm's on/off switch. Each call launches one coroutine on the given scope that saves
 * the new flag, then schedules or cancels the alarm, then posts a console notice.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.formatAlarmTime
import com.example.util.CallAlarmScheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AlarmToggleHandler(private val scope: CoroutineScope, private val db: WhoCallerDatabase, private val alarm: CallAlarmEntity, private val context: Context) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        scope.launch {
            // The stored flag is written before the scheduler is called.
            db.callAlarmDao().setAlarmEnabled(alarm.id, it)
            // The held alarm still carries the old enabled value, so the copy is what gives the
            // scheduler the new state.
            val updated = alarm.copy(isEnabled = it)
            if (it) {
                CallAlarmScheduler.scheduleAlarm(context, updated)
                TronConsoleNotifier.notify(context, "Alarm active for ${formatAlarmTime(alarm.hour, alarm.minute)}")
            } else {
                // Cancelling needs only the id, so the unchanged alarm is enough here.
                CallAlarmScheduler.cancelAlarm(context, alarm.id)
                TronConsoleNotifier.notify(context, "Alarm paused")
            }
        }
    }
}
