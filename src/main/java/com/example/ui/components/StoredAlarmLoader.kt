/*
 * Fetches the database copy of an alarm by its id.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity

// Reads the alarm as it is stored in the database; null while it has no id yet.
internal class StoredAlarmLoader(
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
) {
    suspend fun load(): CallAlarmEntity? {
        // An id of zero or less is treated as unsaved, and no query is made.
        if (alarm.id <= 0L) return null
        return db.callAlarmDao().getAlarmById(alarm.id)
    }
}
