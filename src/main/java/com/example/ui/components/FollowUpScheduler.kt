/*
 * Runs the save flow for a follow-up. The database insert and optional alarm scheduling run on the
 * IO dispatcher, then a usage charge follows, and the optional calendar export and host callback
 * run on the main dispatcher. The callback receives the entity with its new row id. Any exception
 * along the way is logged and becomes an on-screen error instead of a callback.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the follow-up to the database and hands the saved copy to the host only
 * after the insert succeeds. Calendar export is optional, and any failure is reported
 * instead of leaving the user believing that a follow-up exists.
 */
internal suspend fun scheduleFollowUp(
    alarmEntity: CallAlarmEntity,
    context: Context,
    displayName: String,
    db: WhoCallerDatabase,
    ringSmartAlarm: MutableState<Boolean>,
    blockSystemCalendar: MutableState<Boolean>,
    targetPhoneNumber: String,
    finalNotes: String,
    targetTimestamp: Long,
    selectedPreset: MutableState<String>,
    onFollowUpScheduled: ((CallAlarmEntity) -> Unit)?
) {
    try {
        // This suspends until the insert returns. If the insert throws, nothing after it runs and
        // the catch reports the failure.
        val newId = withContext(Dispatchers.IO) {
            insertFollowUpAlarm(db, alarmEntity, context, ringSmartAlarm)
        }
        // The copy is rebuilt here because insertFollowUpAlarm returns only the id, and the host
        // receives this copy rather than the unsaved original.
        val scheduledAlarm = alarmEntity.copy(id = newId)

        // One action is charged per successful insert, on the caller's dispatcher.
        FeatureUsageTracker.chargeAction(
            context,
            "SMART_CALL_FOLLOW_UPS",
            1,
            "Follow-Up Scheduled: $displayName"
        )

        // launchCalendarInsert catches its own exceptions, so a calendar failure never reaches the
        // catch below and the callback still fires.
        if (blockSystemCalendar.value) {
            withContext(Dispatchers.Main) {
                launchCalendarInsert(
                    context, displayName, targetPhoneNumber, finalNotes,
                    targetTimestamp, selectedPreset
                )
            }
        }

        withContext(Dispatchers.Main) {
            notifyFollowUpScheduled(onFollowUpScheduled, scheduledAlarm)
        }
    } catch (e: Exception) {
        SafeLog.e("FollowUpAlarmDialog", "Could not schedule the follow-up: ${e.message}")
        // The error is shown on the main dispatcher, the same dispatcher the success callback
        // uses.
        withContext(Dispatchers.Main) {
            showFollowUpSaveError(context)
        }
    }
}
