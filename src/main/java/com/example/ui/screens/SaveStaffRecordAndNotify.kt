package com.example.ui.screens

import kotlinx.coroutines.delay
import com.example.data.dao.StaffDeviceDao
import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends while the record is saved, so it must be called from a coroutine; both outcome messages
 * are posted from the main dispatcher.
 */
internal suspend fun saveStaffRecordAndNotify(
    db: WhoCallerDatabase,
    optimistic: StaffDeviceEntity,
    staff: StaffDeviceEntity,
    settleStaffChange: (StaffDeviceEntity, StaffDeviceEntity) -> Unit,
    additionalRevenue: Double,
    additionalDeals: Int,
    sessionAccountToken: String,
    context: Context
) {
    // saveStaffRecord gets three lambdas: one settles the screen's change, one sends the added
    // revenue and deal count to the sync service, and one stores the updated record locally.
    saveStaffRecord(
        db.staffDeviceDao(),
        optimistic,
        staff,
        { updated ->
            withContext(Dispatchers.Main) {
                // settleStaffChange is switched to the main dispatcher and receives both the
                // updated record and the optimistic copy.
                settleStaffChange(updated, optimistic)
            }
        },
        {
            StaffSyncService.updateGoalsProgress(
                staff.pairingCode,
                additionalRevenue,
                additionalDeals,
                sessionAccountToken
            )
        },
        { updated ->
            // A failed local insert is ignored; the wait below still runs.
            runCatching { db.staffDeviceDao().insertStaffDevice(updated) }
            // The wait uses the updated record's deviceId and lastSyncTimestamp, whatever the
            // insert's outcome.
            awaitStaffRecord(
                db.staffDeviceDao(),
                updated.deviceId,
                updated.lastSyncTimestamp
            )
        }
    ).onSuccess {
        // Shown only when saveStaffRecord's result is a success.
        withContext(Dispatchers.Main) {
            TronConsoleNotifier.notify(context, "🎉 Your sale is saved. Your manager can see it now.")
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            // The error becomes a reason through StaffSyncService.failureReason, and
            // staffRecordsMessage turns that reason into the text shown.
            TronConsoleNotifier.notify(context, staffRecordsMessage(StaffSyncService.failureReason(error)))
        }
    }
}

/**
 * Waits briefly (up to about half a second) until the stored row for [deviceId] carries
 * [lastSyncTimestamp], and returns the row as stored.
 */
private suspend fun awaitStaffRecord(dao: StaffDeviceDao, deviceId: String, lastSyncTimestamp: Long): StaffDeviceEntity? {
    repeat(10) {
        dao.getStaffDeviceById(deviceId)?.takeIf { it.lastSyncTimestamp == lastSyncTimestamp }?.let { return it }
        delay(50)
    }
    return dao.getStaffDeviceById(deviceId)
}
