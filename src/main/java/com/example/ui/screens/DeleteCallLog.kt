/*
 * Deletes one call log row by its id and logs any failure instead of rethrowing it.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.util.SafeLog

internal suspend fun deleteCallLog(db: WhoCallerDatabase, log: CallLogEntity) {
    try {
        // Only the id of log is passed to the DAO.
        db.callLogDao().deleteCallLog(log.id)
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
