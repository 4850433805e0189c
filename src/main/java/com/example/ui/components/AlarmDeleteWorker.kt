/*
 * Runs the delete on the IO dispatcher. If it throws any Exception, it logs the message and
 * switches to the main thread to undo the hidden row and tell the user.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Does the slow part after the user has deleted: cancel the alarm and remove
// the row from the database. On failure the pending change with this token is
// dropped so the row shows again.
internal class AlarmDeleteWorker(
    private val context: Context,
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
    private val token: Long,
    private val pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
) {
    suspend fun run() {
        try {
            // Cancel and delete share this one try, so a failure in either step brings the row
            // back on screen.
            withContext(Dispatchers.IO) { AlarmDeleteRunner(context, alarm, db).run() }
        } catch (e: Exception) {
            SafeLog.e("CallAlarmManagerDialog", "Could not take the alarm away: ${e.message}")
            // The shared state write and the notice both happen on the main thread.
            withContext(Dispatchers.Main) {
                DeleteFailureNotifier(token, context, pendingAlarmChanges).run()
            }
        }
    }
}
