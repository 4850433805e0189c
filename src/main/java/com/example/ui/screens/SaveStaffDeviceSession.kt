/*
 * Completes joining a staff device in three steps. It stores the session details in preferences,
 * then saves the device to the database with status PAIRED. Finally it reports success on the main
 * thread.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.UserPreferencesRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun joinStaffDevice(
    userPrefs: UserPreferencesRepository,
    joinedDevice: StaffDeviceEntity,
    parentCompany: String,
    parentPhone: String,
    db: WhoCallerDatabase,
    context: Context,
    showJoinStaffCompanyDialog: MutableState<Boolean>
) {
    userPrefs.saveStaffDeviceSession(
        joinedDevice.pairingCode,
        joinedDevice.deviceId,
        joinedDevice.staffName,
        joinedDevice.staffPhone,
        joinedDevice.role,
        joinedDevice.department,
        parentCompany,
        parentPhone
    )
    // The copy changes only the status; every other field of the joined device is kept.
    val updatedDevice = joinedDevice.copy(pairingStatus = "PAIRED")
    db.staffDeviceDao().insertStaffDevice(updatedDevice)

    // Changing the dialog state and showing the notice are UI work, so they run on the main
    // dispatcher.
    withContext(Dispatchers.Main) {
        showJoinSuccessToast(context, parentCompany, showJoinStaffCompanyDialog)
    }
}
