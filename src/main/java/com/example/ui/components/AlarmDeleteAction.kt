/*
 * Performs an optimistic delete as a callback. It records a pending DELETE under a fresh token so
 * the row hides, shows the success notice, and hands the slow work to a background worker.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState
import kotlinx.coroutines.launch

// Hides the alarm at once, confirms the delete, and removes it in the background.
internal class AlarmDeleteAction(
    private val alarm: CallAlarmEntity,
    private val context: Context,
    private val changeToken: MutableState<Long>,
    private val pendingAlarmChanges: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    private val db: WhoCallerDatabase,
) : () -> Unit {
    override fun invoke() {
        if (alarm.id <= 0L) {
            // The alarm has no id yet, so it can't be removed. Tell the user to wait.
            TronConsoleNotifier.notify(
                context,
                "Your alarm is still being saved. You can remove it in a moment.",
            )
            return
        }
        // Tokens count up with each change: a value of 4 becomes 5, and 5 then names this delete,
        // so a failure drops only its own entry.
        changeToken.value += 1L
        val token = changeToken.value
        pendingAlarmChanges.value = AlarmSaveState.put(
            pendingAlarmChanges.value,
            AlarmSaveState.Pending(
                token,
                AlarmSaveState.Action.DELETE,
                null,
                alarm.id,
                alarm.createdAt,
            ),
        )
        // The success message is shown before the delete finishes, and a later failure posts its
        // own message.
        TronConsoleNotifier.notify(context, AlarmSaveState.doneMessage(AlarmSaveState.Action.DELETE))
        WhoCallerDatabase.applicationScope.launch {
            AlarmDeleteWorker(context, alarm, db, token, pendingAlarmChanges).run()
        }
    }
}
