/*
 * Formats alarm times for display and sends one stored alarm to one family member's phone. Sending
 * runs in the caller's coroutine scope. It reads the parental session once for the group code and
 * sender name, works out the next ring instant, and calls ParentalSyncService.sendFamilyAlarm. The
 * returned Result, or any thrown exception, becomes a console notice. Nothing is returned to the
 * caller.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.api.ParentalSyncService
import com.example.data.model.CallAlarmEntity
import com.example.data.repository.ParentalPreferencesRepository
import com.example.util.SafeLog
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun formatAlarmTime(hour: Int, minute: Int): String {
    // Maps 24-hour to 12-hour form: hour 0 gives "12:.. AM", 12 gives "12:.. PM", and 13 with
    // minute 5 gives "01:05 PM".
    val h = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
    val amPm = if (hour < 12) "AM" else "PM"
    return String.format(Locale.US, "%02d:%02d %s", h, minute, amPm)
}

/** Next wall-clock instant for this alarm, rolling over to tomorrow if today's time has passed. */
private fun nextFamilyAlarmMomentMs(hour: Int, minute: Int): Long {
    // Starts from the current date in the default time zone. Out-of-range inputs are clamped, so
    // hour 25 becomes 23.
    val candidate = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
        set(Calendar.MINUTE, minute.coerceIn(0, 59))
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // With "<=", a time equal to now also rolls over. At 14:30:20 a 14:30 alarm has seconds
    // zeroed, so it is already past and moves to tomorrow.
    if (candidate.timeInMillis <= System.currentTimeMillis()) {
        // Adding to DAY_OF_YEAR lets Calendar carry across month and year ends.
        candidate.add(Calendar.DAY_OF_YEAR, 1)
    }
    return candidate.timeInMillis
}

/**
 * Sends one alarm to one family member's phone through ParentalSyncService and
 * reports the outcome via TronConsoleNotifier. Does nothing if the member has no
 * phone number.
 */
private fun dispatchFamilyAlarmToMember(
    context: Context,
    scope: CoroutineScope,
    alarm: CallAlarmEntity,
    memberName: String,
    memberPhone: String
) {
    if (memberPhone.isBlank()) return
    scope.launch {
        try {
            // first() takes a single snapshot of the session rather than following later changes.
            val session = ParentalPreferencesRepository(context).getParentalSession().first()
            val groupCode = session.groupCode
            if (groupCode.isBlank()) {
                TronConsoleNotifier.notify(
                    context,
                    "We could not find your family circle, so that alarm was not sent."
                )
                return@launch
            }
            // These fallbacks only shape messages and the default body. The service still receives
            // memberName as given.
            val recipientName = memberName.ifBlank { "your family member" }
            val senderName = session.parentName.ifBlank { "Your family" }
            val result = ParentalSyncService.sendFamilyAlarm(
                groupCode = groupCode,
                recipientPhone = memberPhone,
                recipientName = memberName,
                alarmId = "family-alarm-${alarm.id}",
                title = alarm.title,
                body = alarm.taskNotes.ifBlank { "A family alarm from $senderName" },
                hour = alarm.hour,
                minute = alarm.minute,
                repeatType = alarm.repeatType,
                firstTriggerMs = nextFamilyAlarmMomentMs(alarm.hour, alarm.minute),
                fromName = senderName
            )
            if (result.isSuccess) {
                TronConsoleNotifier.notify(
                    context,
                    "\"${alarm.title}\" was sent to $recipientName's phone. It will ring there."
                )
            }
            // A failed Result is reported here with the error's own message when it has one.
            // Exceptions thrown outside the Result go to the catch below.
            result.exceptionOrNull()?.let { error ->
                TronConsoleNotifier.notify(
                    context,
                    "We could not send \"${alarm.title}\" to $recipientName. " +
                        (error.message ?: "Please try again shortly.")
                )
            }
        } catch (e: Exception) {
            SafeLog.w("CallAlarmManagerDialog", "The family alarm could not be sent: ${e.message}")
            TronConsoleNotifier.notify(
                context,
                "We could not send that alarm to your family just now. Please try again shortly."
            )
        }
    }
}
