/*
 * Runs the member-alarm save flow: the database write and scheduling on the IO dispatcher, then
 * the messaging step on Main inside a usage meter, with any failure reported to the user.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog

internal suspend fun saveMemberAlarm(
    newAlarm: CallAlarmEntity,
    isStaff: Boolean,
    context: Context,
    db: WhoCallerDatabase,
    isFamilyTarget: Boolean,
    memberNameInput: MutableState<String>,
    onAlarmCreated: ((com.example.data.model.CallAlarmEntity) -> Unit)?,
    notifyMemberViaSms: MutableState<Boolean>,
    memberPhoneInput: MutableState<String>,
    activityTitle: MutableState<String>,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState,
    selectedRepeatType: MutableState<String>
) {
    try {
        // saveAlarmToDatabase switches no dispatcher itself, so the insert is moved off the main
        // thread here.
        val savedId = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            saveAlarmToDatabase(db, newAlarm, isFamilyTarget, context)
        }

        // Carries the stored id so the callback sees the inserted row.
        val finalAlarm = newAlarm.copy(id = savedId)

        // The meter's plan key depends only on isStaff, e.g. false gives "FAMILY_MEMBER_WARD".
        val plan = if (isStaff) "STAFF_SUPERVISION_HUB" else "FAMILY_MEMBER_WARD"
        FeatureUsageTracker.startLocalMeter(context, plan, "Member Alarm Scheduled for ${memberNameInput.value}")
        try {
            // Starting an activity and reading Compose state belong on the main thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                sendMemberAlarmMessage(
                    context,
                    onAlarmCreated,
                    finalAlarm,
                    notifyMemberViaSms,
                    memberPhoneInput,
                    activityTitle,
                    selectedHour,
                    selectedMinute,
                    selectedRepeatType,
                    memberNameInput
                )
            }
        } finally {
            // Stops the meter with the same plan even if messaging throws, pairing each start with
            // a stop.
            FeatureUsageTracker.stopLocalMeter(context, plan)
        }
    } catch (e: Exception) {
        // Report the failure so the user knows the alarm is not set.
        SafeLog.e("MemberAlarmScheduleDialog", "Could not set the alarm: ${e.message}")
        // Exceptions from saving, metering or messaging all land here.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            showAlarmSaveFailure(context)
        }
    }
}
