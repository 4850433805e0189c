/*
 * Deletes a staff device row by its id, takes a local auto snapshot using the database and
 * preferences, then shows a receipt on the main thread that names no staff member.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes a staff member from the Team Contact Book on this phone,
// snapshots, and surfaces a receipt.
private suspend fun removeStaffDeviceFromDirectory(
    db: WhoCallerDatabase,
    deviceId: String,
    context: Context,
    userPrefs: UserPreferencesRepository
) {
    db.staffDeviceDao().deleteStaffDevice(deviceId)
    // This runs only once the delete call returns, and a throw from either step skips the receipt.
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(
            context,
            "Removed from staff directory"
        )
    }
}
