/*
 * Removes a business contact by moving it, by phone and the current time, to the cloud recycle
 * bin. It then refreshes the local profile snapshot and shows a console notice, and these steps
 * run in order within one suspend call.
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

suspend fun deleteBusinessContact(
    context: Context,
    toDelete: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    // 1. Soft-delete into the cloud recycle bin; the local database is not touched here
    CloudBusinessCrmManager.moveToRecycleBin(context, toDelete.phone, System.currentTimeMillis())

    // 2. Refresh the local profile snapshot
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)

    // 3. Notify the user on the main thread
    withContext(Dispatchers.Main) {
        // withContext waits until notify returns, then the function resumes on the caller's
        // dispatcher.
        TronConsoleNotifier.notify(context, "AMC record moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
