/*
 * Runs one toggle's database write and scheduling off the main thread. If that work fails, it logs
 * the error and rolls back the matching optimistic pending entry on the main thread.
 * AlarmToggleHandler starts it after recording that entry and passes the token that identifies it.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState
import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlarmSaveRunner(
    private val db: WhoCallerDatabase,
    private val alarm: CallAlarmEntity,
    private val isChecked: Boolean,
    private val context: android.content.Context,
    private val updated: CallAlarmEntity,
    private val token: Long,
    private val pendingState: androidx.compose.runtime.MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>
) {
    suspend fun run() {
        try {
            // The IO dispatcher keeps the DAO write and the scheduler call off the UI thread.
            withContext(Dispatchers.IO) {
                AlarmEnabledUpdater(db, alarm, isChecked, context, updated).run()
            }
        } catch (e: Exception) {
            // Only the exception message is logged, under the dialog's tag.
            SafeLog.e("CallAlarmManagerDialog", "Could not change the alarm: ${e.message}")
            // Roll back the optimistic change on the main thread
            withContext(Dispatchers.Main) {
                RevertPendingChangeAction(token, context, pendingState).run()
            }
        }
    }
}
