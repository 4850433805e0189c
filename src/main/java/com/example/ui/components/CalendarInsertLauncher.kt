/*
 * Opens the system calendar's insert screen, filled in with a 30-minute event for a follow-up
 * call. The event is built from the contact name, phone number, notes, start time and the current
 * preset. Any exception from building or starting the intent is caught and logged here, so the
 * caller never sees it.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog

/** Adds the follow-up to the system calendar when the user opted in. */
internal fun launchCalendarInsert(
    context: Context,
    displayName: String,
    targetPhoneNumber: String,
    finalNotes: String,
    targetTimestamp: Long,
    selectedPreset: MutableState<String>
) {
    try {
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            // The preset is read from the state when this runs, so the title shows whichever
            // preset is selected at that moment.
            putExtra(CalendarContract.Events.TITLE, "Follow-up: $displayName (${selectedPreset.value})")
            putExtra(CalendarContract.Events.DESCRIPTION, "Phone: $targetPhoneNumber\nAgenda: $finalNotes\nScheduled via WhoCaller Follow-Up")
            putExtra(CalendarContract.Events.EVENT_LOCATION, "Phone Call ($targetPhoneNumber)")
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, targetTimestamp)
            // The end time is the start plus 1,800,000 ms, so a start of 1,000,000 gives an end of
            // 2,800,000.
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, targetTimestamp + 30 * 60 * 1000L) // 30 mins
            // The new-task flag lets startActivity work when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // A failure, such as no activity handling the intent, ends as a log line only and is not
        // rethrown.
        SafeLog.w("FollowUpAlarmDialog", "Calendar sync intent fallback: ${e.message}")
    }
}
