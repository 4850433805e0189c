/*
 * Undoes one optimistic alarm toggle by removing its pending entry from the shared list, then
 * tells the user the alarm is unchanged.
 */
package com.example.ui.components

import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState

class RevertPendingChangeAction(
    private val token: Long,
    private val context: android.content.Context,
    private val pendingState: androidx.compose.runtime.MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>
) {
    suspend fun run() {
        // The token picks out the one pending change to drop, so other pending toggles keep their
        // entries.
        pendingState.value = AlarmSaveState.drop(pendingState.value, token)
        TronConsoleNotifier.notify(context, "That change did not go through. Your alarm is still as it was.")
    }
}
