/*
 * The manager-side save of a staff record: the change is shown at once from the local table, then
 * sent to the team's cloud records. A confirmed change is stored as the cloud returned it; a
 * refused one is rolled back to the record it replaced (or removed, when it was new). Also turns a
 * failure reason into the text the staff screens show.
 */
package com.example.ui.screens

import com.example.data.api.StaffSyncFailure
import com.example.data.dao.StaffDeviceDao
import com.example.data.model.StaffDeviceEntity

/**
 * Saves [updated] optimistically. [syncToCloud] sends it; on success [persist] stores what the
 * cloud answered (by default [updated] itself) and [settleStaffChange] gets the record as now
 * stored; on failure the local row goes back to [previous] (settled with it) or, for a new record,
 * is removed. Returns the cloud call's result.
 */
internal suspend fun <T> saveStaffRecord(
    dao: StaffDeviceDao,
    updated: StaffDeviceEntity,
    previous: StaffDeviceEntity?,
    settleStaffChange: suspend (StaffDeviceEntity) -> Unit,
    syncToCloud: suspend () -> Result<T>,
    persist: suspend (T) -> Unit = { dao.insertStaffDevice(updated) },
): Result<T> {
    dao.insertStaffDevice(updated)
    val result = syncToCloud()
    result.onSuccess { answer ->
        persist(answer)
        settleStaffChange(dao.getStaffDeviceById(updated.deviceId) ?: updated)
    }.onFailure {
        if (previous != null) {
            dao.insertStaffDevice(previous)
            settleStaffChange(previous)
        } else {
            dao.deleteStaffDevice(updated.deviceId)
        }
    }
    return result
}

/** The text shown for a staff-records failure. */
internal fun staffRecordsMessage(reason: StaffSyncFailure): String = reason.humanSummary
