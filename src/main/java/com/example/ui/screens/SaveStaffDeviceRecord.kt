/*
 * Saves a staff device through saveStaffRecord, which gets a local DAO path and a cloud upload,
 * then tells the user how it went. The business name is read once from preferences before the
 * save. The settle callback and both notices run on the main dispatcher.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

suspend fun saveStaffDeviceRecord(
    userPrefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    device: StaffDeviceEntity,
    settleStaffChange: (StaffDeviceEntity, StaffDeviceEntity) -> Unit,
    sessionAccountPhone: String,
    sessionAccountToken: String,
    context: Context,
) {
    // A blank stored business name is sent to the cloud as "WhoCaller Work".
    val businessName = userPrefs.userProfileBusiness.first().ifBlank { "WhoCaller Work" }
    // settleStaffChange gets the settled record first and the device as passed in second.
    saveStaffRecord(
        db.staffDeviceDao(),
        device,
        null,
        { settled -> withContext(Dispatchers.Main) { settleStaffChange(settled, device) } },
        {
            StaffSyncService.saveStaffDeviceOnCloud(device, sessionAccountPhone, businessName, sessionAccountToken)
        },
    ).onSuccess {
        withContext(Dispatchers.Main) {
            TronConsoleNotifier.notify(
                context,
                "\u2705 ${device.staffName.ifBlank { "Your teammate" }} is on your team.",
            )
        }
    }.onFailure { failure ->
        withContext(Dispatchers.Main) {
            // A failure is turned into a message by StaffSyncService.failureReason, then
            // staffRecordsMessage.
            TronConsoleNotifier.notify(
                context,
                staffRecordsMessage(StaffSyncService.failureReason(failure)),
            )
        }
    }
}
