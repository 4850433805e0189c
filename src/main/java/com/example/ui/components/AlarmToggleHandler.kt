/*
 * Handles a switch flip for one alarm as a (Boolean) -> Unit callback. It rejects alarms that have
 * not been stored yet, bumps a shared token counter and records an optimistic pending update in
 * Compose state. It then shows a notice and launches AlarmSaveRunner in the application scope,
 * which persists and schedules the change or reverts only that entry on failure.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.AlarmSaveState

import kotlinx.coroutines.launch

class AlarmToggleHandler(
    private val alarm: CallAlarmEntity,
    private val context: android.content.Context,
    private val changeTokenState: androidx.compose.runtime.MutableState<Long>,
    private val pendingState: androidx.compose.runtime.MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    private val db: WhoCallerDatabase
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // An alarm without a database id has not been stored yet
        if (alarm.id <= 0L) {
            // Ids of zero or below return here with a notice, so no token or pending entry is
            // created.
            TronConsoleNotifier.notify(
                context,
                "Your alarm is still being saved. You can pause it in a moment."
            )
            return
        }
        // Each toggle gets its own token so a failed save only drops its own pending change
        changeTokenState.value = changeTokenState.value + 1L
        // Reading the value back after the increment gives, for example, 4 when the counter was 3,
        // and that number links the pending entry to its save.
        val token = changeTokenState.value
        val updated = alarm.copy(isEnabled = isChecked)
        // The entry holds the updated copy, the original id and the original createdAt.
        pendingState.value = AlarmSaveState.put(
            pendingState.value,
            AlarmSaveState.Pending(
                token = token,
                action = AlarmSaveState.Action.UPDATE,
                row = updated,
                storedId = alarm.id,
                matchKey = alarm.createdAt
            )
        )
        if (isChecked) {
            TronConsoleNotifier.notify(
                context,
                "Alarm active for ${formatAlarmTime(alarm.hour, alarm.minute)}"
            )
        } else {
            TronConsoleNotifier.notify(context, "Alarm paused")
        }
        // The launch returns at once, so the callback does not wait for the save to finish.
        WhoCallerDatabase.applicationScope.launch {
            AlarmSaveRunner(db, alarm, isChecked, context, updated, token, pendingState).run()
        }
    }
}
