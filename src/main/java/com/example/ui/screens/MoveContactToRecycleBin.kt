/*
 * Sends the contact's phone number to the cloud recycle bin, then takes a local auto snapshot,
 * then shows a receipt, with each step starting only after the previous one returns.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Moves a contact to the cloud Recycle Bin, snapshots, and shows a receipt
// on the main thread.
private suspend fun moveContactToRecycleBin(
    context: Context,
    amc: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    // Only the phone identifies the contact here, and an exception from this call skips both the
    // snapshot and the receipt.
    CloudBusinessCrmManager.moveToRecycleBin(context, amc.phone, System.currentTimeMillis())
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Contact moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
