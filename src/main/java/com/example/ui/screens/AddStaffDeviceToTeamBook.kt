/*
 * Inserts a staff device row through the DAO, then shows a receipt naming that staff member on the
 * main thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Adds a staff member to the Team Contact Book on this phone and surfaces a
// receipt for the save.
private suspend fun addStaffDeviceToTeamBook(
    db: WhoCallerDatabase,
    device: StaffDeviceEntity,
    context: Context
) {
    db.staffDeviceDao().insertStaffDevice(device)
    // This runs only after the insert returns, and unlike removal, no snapshot is taken here.
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Added ${device.staffName} to Team Contact Book")
    }
}
