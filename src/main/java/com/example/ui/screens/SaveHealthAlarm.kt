/*
 * Turns the form's current selections into an enabled yes/no confirmation alarm. It stores the
 * alarm, schedules it under the database id and records a pending status under that same id. It
 * then notifies and resets the tab on the main thread. The saved fields are read once up front,
 * but the notification text rereads name, hour and minute later.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.CallAlarmEntity
import com.example.util.CallAlarmScheduler

/**
 * Persists a new family member health alarm into Room and posts a confirmation through TronConsoleNotifier.
 */
private suspend fun saveHealthAlarm(
    db: com.example.data.db.WhoCallerDatabase,
    context: Context,
    healthStatusSp: android.content.SharedPreferences,
    customTitle: androidx.compose.runtime.MutableState<String>,
    selectedMemberName: androidx.compose.runtime.MutableState<String>,
    selectedMemberPhone: androidx.compose.runtime.MutableState<String>,
    selectedHour: androidx.compose.runtime.MutableIntState,
    selectedMinute: androidx.compose.runtime.MutableIntState,
    selectedRepeatType: androidx.compose.runtime.MutableState<String>,
    selectedTab: androidx.compose.runtime.MutableIntState
) {
    // Trimmed copies are saved, and the raw states stay unchanged.
    val title = customTitle.value.trim()
    val memberName = selectedMemberName.value.trim()
    val memberPhone = selectedMemberPhone.value.trim()
    val hour = selectedHour.intValue
    val minute = selectedMinute.intValue
    val repeatType = selectedRepeatType.value
    // The moment of saving, not a time built from hour and minute.
    val currentTimeMillis = System.currentTimeMillis()

    // The member goes into the contact and recipient fields; a FAMILY_HEALTH kind aimed at a
    // FAMILY_MEMBER rings as a yes/no health confirmation, and the question travels as the task
    // notes. createdAt records the moment of saving.
    val alarm = CallAlarmEntity(
        title = title,
        contactName = memberName,
        targetPhone = memberPhone,
        hour = hour,
        minute = minute,
        repeatType = repeatType,
        isEnabled = true,
        alarmType = "FAMILY_HEALTH",
        targetType = "FAMILY_MEMBER",
        createdAt = currentTimeMillis,
        targetRecipientName = selectedMemberName.value.trim(),
        taskNotes = "Did you take your medication/complete activity?"
    )

    // Save in Room database
    val id = db.callAlarmDao().insertAlarm(alarm)
    // The copy carries the generated id, so the scheduler and the status key both refer to the
    // stored row.
    val savedAlarm = alarm.copy(id = id)

    // Schedule the alarm
    CallAlarmScheduler.scheduleAlarm(context, savedAlarm)

    // The status is keyed as status_ plus the id, so id 7 gives status_7, and apply writes it
    // asynchronously.
    healthStatusSp.edit().putString("status_" + id, "⏳ Scheduled — waiting for ringing confirmation").apply()

    // Notify on the main thread and switch back to the first tab
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        // The format pads to two digits, so hour 9 and minute 5 give 09:05.
        val alarmTelemetryMessage =
            "⏰ Health alarm scheduled for ${selectedMemberName.value} at ${String.format("%02d:%02d", selectedHour.intValue, selectedMinute.intValue)}"
        com.example.ui.components.TronConsoleNotifier.notify(
            context = context,
            message = alarmTelemetryMessage
        )
        selectedTab.intValue = 0
    }
}
