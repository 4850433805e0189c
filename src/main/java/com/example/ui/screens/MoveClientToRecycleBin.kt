/*
 * Moves a client record to the recycle bin by its phone number and one timestamp read at the
 * start, then snapshots, then notifies.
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

suspend fun moveClientToRecycleBin(
    context: Context,
    client: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    val nowMs = System.currentTimeMillis()
    // The phone number is the only field of the client that is passed on.
    CloudBusinessCrmManager.moveToRecycleBin(context, client.phone, nowMs)
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // Only the notice switches to the main dispatcher; the steps above run on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Client record moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
