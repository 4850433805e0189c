/*
 * Cancels an alarm's schedule, deletes its row and shows a notice. It is packaged as a suspending
 * CoroutineScope block, so a caller can pass it straight to launch.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallAlarmScheduler

import kotlinx.coroutines.CoroutineScope

internal class DeleteAlarmCoroutine(private val context: Context, private val alarm: CallAlarmEntity, private val db: WhoCallerDatabase) {
    /**
     * The steps run in order in the calling coroutine, so the notice appears only after
     * deleteAlarm returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        CallAlarmScheduler.cancelAlarm(context, alarm.id)
        db.callAlarmDao().deleteAlarm(alarm)
        TronConsoleNotifier.notify(context, "Alarm deleted")
    }
}
