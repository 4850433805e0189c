/*
 * Copies an alarm optimistically: the copy is listed at once as a pending create under a negative
 * id, then inserted and scheduled off the main thread. On success it gets its stored id; on
 * failure it is dropped by token and the user is told.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState
import com.example.util.CallAlarmScheduler
import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CopyAlarmAction(
    private val alarm: CallAlarmEntity,
    private val context: Context,
    private val changeToken: MutableState<Long>,
    private val pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    private val db: WhoCallerDatabase
) : () -> Unit {
    override fun invoke() {
        // Incrementing first keeps every token, and so every provisional id, distinct; token 5
        // gives id -5, which cannot clash with positive stored ids.
        changeToken.value += 1
        val token = changeToken.value
        // The copy is shown right away under a negative id until the database assigns the real one.
        val provisionalCopy = alarm.copy(
            id = -token,
            title = "${alarm.title} (Copy)",
            createdAt = System.currentTimeMillis()
        )
        // The pending create is keyed by the token, which the later update or drop uses to find
        // it.
        pendingAlarmChanges.value = AlarmSaveState.put(
            pendingAlarmChanges.value,
            AlarmSaveState.Pending(token, AlarmSaveState.Action.CREATE, provisionalCopy, 0L, provisionalCopy.createdAt)
        )
        TronConsoleNotifier.notify(context, "Your alarm is copied")
        WhoCallerDatabase.applicationScope.launch {
            try {
                val newId = withContext(Dispatchers.IO) {
                    // The negative id is cleared before insert, and scheduling uses the id the DAO
                    // returns rather than the provisional one.
                    val copyEntity = provisionalCopy.copy(id = 0)
                    val id = db.callAlarmDao().insertAlarm(copyEntity)
                    CallAlarmScheduler.scheduleAlarm(context, provisionalCopy.copy(id = id))
                    id
                }
                withContext(Dispatchers.Main) {
                    pendingAlarmChanges.value = AlarmSaveState.withStoredId(
                        pendingAlarmChanges.value,
                        token,
                        provisionalCopy.copy(id = newId),
                        newId
                    )
                }
            } catch (e: Exception) {
                SafeLog.e("CallAlarmManagerDialog", "Could not copy the alarm: ${e.message}")
                withContext(Dispatchers.Main) {
                    // Dropping by token removes the copy already shown, which is why the message
                    // says it is not in the list.
                    pendingAlarmChanges.value = AlarmSaveState.drop(pendingAlarmChanges.value, token)
                    TronConsoleNotifier.notify(
                        context,
                        "That copy could not be saved. It is not in your list, so please try again."
                    )
                }
            }
        }
    }
}
