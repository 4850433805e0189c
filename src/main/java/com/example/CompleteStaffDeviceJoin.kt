/*
 * Finishes joining a staff device to a company by saving the staff session to preferences, then
 * storing the device locally as PAIRED. Only after both writes return does it close the join
 * dialog, show a success notice and switch to the business tab.
 */
package com.example

import com.example.ui.WhoCallerTab

internal suspend fun completeStaffDeviceJoin(
    userPrefs: com.example.data.repository.UserPreferencesRepository,
    joinedDevice: com.example.data.model.StaffDeviceEntity,
    parentCompany: String,
    parentPhone: String,
    db: com.example.data.db.WhoCallerDatabase,
    context: android.content.Context,
    viewModel: com.example.ui.WhoCallerViewModel,
    showJoinStaffCompanyDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    userPrefs.saveStaffDeviceSession(
        pairingCode = joinedDevice.pairingCode,
        deviceId = joinedDevice.deviceId,
        name = joinedDevice.staffName,
        phone = joinedDevice.staffPhone,
        role = joinedDevice.role,
        department = joinedDevice.department,
        parentCompany = parentCompany,
        parentPhone = parentPhone
    )
    // The copy keeps every field of the joined device and changes only its status.
    val pairedDevice = joinedDevice.copy(pairingStatus = "PAIRED")
    db.staffDeviceDao().insertStaffDevice(pairedDevice)

    // The dialog state, notice and tab change all run on the main dispatcher.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        showJoinStaffCompanyDialog.value = false
        com.example.ui.components.TronConsoleNotifier.notify(
            context,
            "🎉 Successfully connected to $parentCompany!",
            importance = com.example.ui.components.PopupImportance.STANDARD
        )
        viewModel.selectTab(WhoCallerTab.BUSINESS)
    }
}
