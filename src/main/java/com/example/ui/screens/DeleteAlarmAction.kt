/*
 * Deletes an alarm inside a coroutine launched on the given scope. It cancels the scheduled alarm
 * first, then removes the row, and shows a notice last.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallAlarmScheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAlarmAction(private val scope: CoroutineScope, private val context: Context, private val alarm: CallAlarmEntity, private val db: WhoCallerDatabase) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Cancelling uses only the id, so it does not depend on the row still being in the
            // database.
            CallAlarmScheduler.cancelAlarm(context, alarm.id)
            db.callAlarmDao().deleteAlarm(alarm)
            TronConsoleNotifier.notify(context, "Alarm deleted")
        }
    }
}
