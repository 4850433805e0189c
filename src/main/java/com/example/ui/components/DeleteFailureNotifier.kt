/*
 * Undoes an optimistic delete by removing the pending change with the given token from the shared
 * list. It then shows the message that the delete failed.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState

// Puts the alarm back on screen and reports that the delete failed.
internal class DeleteFailureNotifier(
    private val token: Long,
    private val context: Context,
    private val pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
) {
    suspend fun run() {
        // Lift the hidden row so the alarm is back on screen.
        pendingAlarmChanges.value = AlarmSaveState.drop(pendingAlarmChanges.value, token)
        TronConsoleNotifier.notify(context, AlarmSaveState.failedMessage(AlarmSaveState.Action.DELETE))
    }
}
