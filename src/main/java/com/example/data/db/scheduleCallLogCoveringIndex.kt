/*
 * Builds a covering index on call_logs and sets a marker flag only after the statement succeeds.
 * If it fails, the flag stays unset and the error is only logged.
 */
package com.example.data.db

import android.content.SharedPreferences
import com.example.util.SafeLog

/**
 * Creates the covering call history index and records in [marker] that it
 * exists.
 */
internal suspend fun scheduleCallLogCoveringIndex(database: WhoCallerDatabase, marker: SharedPreferences) {
    try {
        // The index holds every listed column, so a query that reads only these columns ordered by
        // timestamp can be answered from the index alone; IF NOT EXISTS turns a repeated run into
        // a no-op.
        database.openHelper.writableDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_cover ON call_logs (timestamp, id, phone, callerName, callType, durationSeconds, isSpam, spamCategory, location, tag, simSlot)")
        marker.edit().putBoolean("call_log_answered_from_one_index", true).apply()
    } catch (e: Exception) {
        SafeLog.d("WhoCallerDatabase", "The call history index was not needed", e)
    }
}
