/*
 * Saves a follow-up call alarm. The reminder text and note are built from the reason and caller,
 * the user sees a confirmation, and the dialog closes before the alarm is written to the database.
 * The alarm is scheduled only after the insert returns its id. The isSaving and saveError states
 * are shared with the dialog, and the small setters at the end just write their MutableState.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

// Builds the follow-up alarm, confirms it to the user, closes the dialog and then
// stores and schedules the alarm in the application scope.
private fun saveFollowUpAlarm(
    context: Context,
    database: WhoCallerDatabase,
    callerName: String,
    phoneNumber: String,
    displayNumber: String,
    reasonText: String,
    noteText: String,
    alarmTime: Calendar,
    formatter: SimpleDateFormat,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    onAlarmCreated: (CallAlarmEntity) -> Unit,
    onSaved: () -> Unit
) {
    // Use the exact millisecond timestamp
    val calledTimestamp = alarmTime.timeInMillis
    
    // A blank or whitespace-only note falls back to a generated sentence, e.g. reason "Invoice"
    // and caller "Ann" give "Follow-up regarding Invoice with Ann (displayNumber)".
    val finalNoteText = if (noteText.isNotBlank()) {
        noteText
    } else {
        "Follow-up regarding $reasonText with $callerName ($displayNumber)"
    }
    
    val customReminderText = "$reasonText: $callerName"
    // Only the hour and minute are stored on the entity; the full millisecond timestamp is used
    // just for scheduling.
    val finalHour = alarmTime.get(Calendar.HOUR_OF_DAY)
    val finalMinute = alarmTime.get(Calendar.MINUTE)
    
    val followUpEntity = CallAlarmEntity(
        customReminderText = customReminderText,
        callerName = callerName,
        phoneNumber = phoneNumber,
        reminderHour = finalHour,
        reminderMinute = finalMinute,
        repeatMode = "ONCE",
        isActive = true,
        alarmType = "CALL",
        alarmSound = "CUSTOM"
    )

    // Show Tron-like console notification
    val timeStr = formatter.format(Date(calledTimestamp))
    TronConsoleNotifier.notify(context, "Your follow-up is set for $timeStr")
    
    // onSaved runs before the coroutine starts, so the dialog closes even if the insert later
    // fails, and such failures surface only through saveError.
    onSaved()
    
    WhoCallerDatabase.applicationScope.launch {
        try {
            val insertedId = database.callAlarmDao().insertAlarm(followUpEntity)
            // The generated row id becomes alarmId, tying the scheduled alarm to the stored row.
            val baseConfig = GlobalAlarmConfig(
                alarmId = insertedId.toInt(),
                phoneNumber = phoneNumber,
                callerName = callerName,
                alarmType = "ONCE",
                soundEnabled = true,
                vibrationEnabled = true,
                reminderMessage = finalNoteText,
                actionType = "CALL",
                alarmSound = "CUSTOM"
            )
            
            scheduleRobustAlarm(context, baseConfig, calledTimestamp)
            
            isSaving.value = false
            // The callback receives a copy carrying the generated id.
            onAlarmCreated(followUpEntity.copy(id = insertedId))
        } catch (e: Exception) {
            isSaving.value = false
            // A fixed message is used when the exception has none.
            saveError.value = e.message ?: "Failed to save Alarm"
        }
    }
}

private fun setSubject(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAlarmTime(state: MutableState<Calendar>, cal: Calendar) {
    state.value = cal
}

private fun setCustomNote(state: MutableState<String>, value: String) {
    state.value = value
}
