/*
 * Sends the contact's phone number to the cloud recycle bin with the current time, then takes a
 * local auto snapshot and shows a receipt on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Moves a contact to the cloud Recycle Bin; a failed cloud write is
// logged, and no snapshot or receipt follows.
private suspend fun moveContactToRecycleBinSafely(
    context: Context,
    contact: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    // Any Exception from the cloud call is logged under the BusinessScreen tag and the function
    // returns, so the snapshot and receipt follow only when the move went through.
    try {
        CloudBusinessCrmManager.moveToRecycleBin(context, contact.phone, System.currentTimeMillis())
    } catch (e: Exception) { SafeLog.w("BusinessScreen", "Something in this screen did not work", e); return }
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Contact moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
