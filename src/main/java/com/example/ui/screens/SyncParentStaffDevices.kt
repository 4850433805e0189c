/*
 * Fetches the parent account's staff devices from the cloud and writes each one to the local
 * database. A console notice is posted on the main thread for either failure or completion.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncParentStaffDevices(
    sessionAccountPhone: String,
    sessionAccountToken: String,
    db: WhoCallerDatabase,
    context: Context
) {
    // A blank phone ends the sync silently, with no request and no notice.
    if (sessionAccountPhone.isBlank()) return
    val res = StaffSyncService.getParentStaffDevices(sessionAccountPhone, sessionAccountToken)
    // A failed fetch stores nothing, and only its reason is shown.
    if (!res.isSuccess) {
        withContext(Dispatchers.Main) {
            TronConsoleNotifier.notify(context, staffRecordsMessage(StaffSyncService.failureReason(res.exceptionOrNull() ?: return@withContext)))
        }
        return
    }
    // Store every staff device fetched from the cloud locally
    for (st in res.getOrThrow()) {
        db.staffDeviceDao().insertStaffDevice(st)
    }
    withContext(Dispatchers.Main) { notifyStaffSyncDone(context) }
}

/** Tells the manager that the team's devices on this phone now match the cloud. */
private fun notifyStaffSyncDone(context: Context) {
    TronConsoleNotifier.notify(context, "\u2705 Your team's devices are up to date.")
}
