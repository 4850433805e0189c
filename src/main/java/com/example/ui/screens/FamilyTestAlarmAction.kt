/*
 * Builds a click handler whose every call launches a coroutine that sends a one-shot alarm for the
 * current minute to the record's member, then turns the result into a notice. Nothing stops
 * repeated taps from starting several sends.
 */
package com.example.ui.screens

import com.example.data.api.ParentalSyncService

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends a one-time copy of [record] set to the current time and reports the outcome through [onNotice]. */
internal fun familyTestAlarmAction(
    scope: CoroutineScope,
    groupCode: String,
    record: ParentalSyncService.FamilyAlarmRecord,
    senderName: String,
    onNotice: (FamilyAlarmNotice) -> Unit,
): () -> Unit = {
    scope.launch {
        // A single Calendar snapshot supplies hour, minute and timestamp so they agree; at 14:05
        // the alarm is set for hour 14, minute 5.
        val now = Calendar.getInstance()
        // Appending the millisecond time to the record's alarm id gives each test a distinct id,
        // and blank title or sender fall back to fixed text.
        val result = ParentalSyncService.sendFamilyAlarm(
            groupCode,
            record.memberPhone,
            record.memberName,
            "family-test-" + record.alarmId + "-" + now.timeInMillis,
            record.title.ifBlank { "Family alarm" },
            "A test from " + senderName.ifBlank { "your family" },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            "ONCE",
            now.timeInMillis,
            senderName,
        )
        // A blank name reads "their phone"; a name such as Ana reads "Ana phone".
        val who = record.memberName.ifBlank { "their" }
        // Success yields a notice flagged false; failure is flagged true and shows the exception
        // message, or a retry prompt when it is null.
        val notice = result.fold(
            onSuccess = {
                FamilyAlarmNotice(
                    record.memberName,
                    record.title,
                    "A test alarm was sent to " + who + " phone. It should ring there in a moment.",
                    false,
                )
            },
            onFailure = { e ->
                FamilyAlarmNotice(
                    record.memberName,
                    record.title,
                    "We couldn't send the test alarm to " + who + " phone. " + (e.message ?: "Please try again shortly."),
                    true,
                )
            },
        )
        onNotice(notice)
    }
}
