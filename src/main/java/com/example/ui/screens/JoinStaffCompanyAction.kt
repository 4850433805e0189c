/*
 * Commits a company join in three ordered steps. It saves the staff session in preferences, writes
 * the device row copied with status PAIRED, then closes the dialog and toasts on the main thread.
 * All other fields of the copy are unchanged. The UI is touched only after both suspend calls
 * return, so if either throws, the dialog stays open and no success toast appears.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Commit a successful company join. Saves the staff device session,
 * marks the matched [joinedDevice] as PAIRED, closes the dialog, and toasts a confirmation.
 */
internal suspend fun joinStaffCompanyAction(
    userPrefs: UserPreferencesRepository,
    joinedDevice: StaffDeviceEntity,
    parentCompany: String,
    parentPhone: String,
    db: WhoCallerDatabase,
    context: Context,
    showJoinStaffCompanyDialog: MutableState<Boolean>,
) {
    // 1. Store join details in the staff device session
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
    
    // 2. Update matched device as joined/paired locally
    db.staffDeviceDao().insertStaffDevice(joinedDevice.copy(pairingStatus = "PAIRED"))
    
    // 3. Success Notifier & Feedback
    withContext(Dispatchers.Main) {
        // Runs inside Dispatchers.Main because it writes Compose MutableState and posts a toast.
        notifyJoinStaffCompanySuccess(
            context = context,
            parentCompany = parentCompany,
            showJoinStaffCompanyDialog = showJoinStaffCompanyDialog
        )
    }
}
