/*
 * Saves an edited alarm, schedules it when enabled, clears the dialog state and shows a
 * confirmation with the alarm's formatted time.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.formatAlarmTime
import com.example.util.CallAlarmScheduler

private suspend fun updateAlarm(
    db: WhoCallerDatabase,
    updated: CallAlarmEntity,
    context: Context,
    showAddAlarmDialog: MutableState<CallAlarmEntity?>,
) {
    val id = db.callAlarmDao().insertAlarm(updated)
    // Keep the existing id; only a new alarm takes the id returned by the insert
    val finalEntity = updated.copy(id = if (updated.id != 0L) updated.id else id)
    
    // A disabled alarm is saved but not scheduled, and any earlier schedule for its id is
    // cancelled.
    if (finalEntity.isEnabled) {
        CallAlarmScheduler.scheduleAlarm(context, finalEntity)
    } else {
        CallAlarmScheduler.cancelAlarm(context, finalEntity.id)
    }
    // The dialog state is cleared only after the insert and scheduling return; if either throws,
    // it stays set.
    showAddAlarmDialog.value = null
    
    TronConsoleNotifier.notify(
        context,
        "✅ Alarm updated for ${formatAlarmTime(finalEntity.hour, finalEntity.minute)}",
    )
}
