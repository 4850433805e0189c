/*
 * Runs the manager-side save. It reads the business name from preferences, then passes persistence
 * and cloud sync to saveStaffRecord as two wrapped callbacks. It then inspects the returned
 * Result. The save runs on the caller's dispatcher, and the code switches to Dispatchers.Main only
 * for the toasts. Success and failure are mutually exclusive, so exactly one toast is shown.
 */
package com.example.ui.screens

import com.example.data.api.StaffSeatSaveOutcome
import com.example.data.api.StaffSyncService
import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Save / update a staff record (manager side) and toast the outcome on the main
 * thread: a confirmation on success, the classified failure reason otherwise.
 */
internal suspend fun saveStaffRecordAction(
    userPrefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    updated: StaffDeviceEntity,
    previous: StaffDeviceEntity,
    settleStaffChange: (restored: StaffDeviceEntity, optimistic: StaffDeviceEntity) -> Unit,
    sessionAccountPhone: String,
    sessionAccountToken: String,
    context: Context,
) {
    // first() suspends until the preferences flow emits once. A blank business name falls back to
    // the default label passed to the cloud callback.
    val businessName = userPrefs.userProfileBusiness.first().ifBlank { "WhoCaller Work" }
    // Both updated and previous are passed, so the settle callback can receive the restored and
    // optimistic records.
    val result = saveStaffRecord(
        dao = db.staffDeviceDao(),
        updated = updated,
        previous = previous,
        settleStaffChange = settleStaffChangeCallback(settleStaffChange, updated),
        syncToCloud = saveStaffRecordCallback(updated, sessionAccountPhone, businessName, sessionAccountToken),
    )
    // Confirm the saved record to the user.
    if (result.isSuccess) withContext(Dispatchers.Main) { notifyStaffUpToDate(context, updated) }
    // Report a failed save with a readable reason.
    result.exceptionOrNull()?.let { err ->
        withContext(Dispatchers.Main) { notifySyncFailure(context, err) }
    }
}

/** The settle step of the save, on the main thread: the settled record and the optimistic one. */
private fun settleStaffChangeCallback(
    settleStaffChange: (restored: StaffDeviceEntity, optimistic: StaffDeviceEntity) -> Unit,
    optimistic: StaffDeviceEntity,
): suspend (StaffDeviceEntity) -> Unit = { restored ->
    withContext(Dispatchers.Main) { settleStaffChange(restored, optimistic) }
}

/** The cloud step of the save: the seat as the manager's company holds it. */
private fun saveStaffRecordCallback(
    updated: StaffDeviceEntity,
    sessionAccountPhone: String,
    businessName: String,
    sessionAccountToken: String,
): suspend () -> Result<StaffSeatSaveOutcome> = {
    StaffSyncService.saveStaffDeviceOnCloud(updated, sessionAccountPhone, businessName, sessionAccountToken)
}
