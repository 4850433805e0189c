/*
 * Undoes the UI state of a failed save, so no pending entry for the token stays behind and the
 * save flag is cleared for the next attempt.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState

/**
 * Runs on the MAIN thread when a background save throws: drops the pending
 * change for [token], lowers the save gate, and shows the failure message
 * for [action].
 */
internal suspend fun reportAlarmSaveFailure(
    token: Long,
    context: Context,
    action: AlarmSaveState.Action,
    pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    saveInFlight: MutableState<Boolean>
) {
    pendingAlarmChanges.value = AlarmSaveState.drop(pendingAlarmChanges.value, token)
    saveInFlight.value = false
    // The message is chosen from the action, so each kind of save reports its own failure text.
    TronConsoleNotifier.notify(context, AlarmSaveState.failedMessage(action))
}
