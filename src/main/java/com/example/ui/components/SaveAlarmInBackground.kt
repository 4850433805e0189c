/*
 * Drives one alarm save end to end. insertAlarmOnIo does the write on IO. Then exactly one of
 * applyAlarmSavedState or reportAlarmSaveFailure runs on Main with the same token to settle the
 * pending list and the save flag. Family dispatches are sent only after the UI has been settled
 * with the stored id.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The background writer: saves the alarm on Dispatchers.IO, jumps back to Main
 * to settle UI state, and on failure logs the error and rolls back on Main.
 * Family dispatches are then sent to the chosen member.
 */
internal suspend fun saveAlarmInBackground(
    isFamilyDispatch: Boolean,
    context: Context,
    scope: CoroutineScope,
    db: WhoCallerDatabase,
    savedAlarm: CallAlarmEntity,
    token: Long,
    action: AlarmSaveState.Action,
    pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    saveInFlight: MutableState<Boolean>,
    clocksOpenedHere: MutableSet<String>
) {
    val finalAlarm = try {
        // Only the database write and the scheduling run on IO, and any Exception from either
        // lands in the catch.
        withContext(Dispatchers.IO) { insertAlarmOnIo(db, savedAlarm, isFamilyDispatch, context) }
    } catch (e: Exception) {
        SafeLog.e("CallAlarmManagerDialog", "Could not save the alarm: ${e.message}")
        withContext(Dispatchers.Main) {
            reportAlarmSaveFailure(token, context, action, pendingAlarmChanges, saveInFlight)
        }
        // Returning here skips both the success update and the family dispatch.
        return
    }
    withContext(Dispatchers.Main) {
        applyAlarmSavedState(token, finalAlarm, pendingAlarmChanges, saveInFlight, context, clocksOpenedHere)
    }
    // finalAlarm is passed so the member receives the alarm with its stored id.
    if (isFamilyDispatch) {
        dispatchFamilyAlarmToMember(
            context,
            scope,
            finalAlarm,
            finalAlarm.targetRecipientName,
            finalAlarm.targetPhone
        )
    }
}
