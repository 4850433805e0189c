/*
 * Moves a dispatch record to the recycle bin by its phone number and the current time, then
 * triggers an automatic local snapshot, then posts a console notice.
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

suspend fun moveDispatchToRecycleBin(
    context: Context,
    dispatch: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    val nowMs = System.currentTimeMillis()
    CloudBusinessCrmManager.moveToRecycleBin(context, dispatch.phone, nowMs)
    // This step runs after the cloud move has returned, so a failure there leaves no new snapshot.
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // The notice is posted on the main dispatcher, whatever dispatcher the caller uses.
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Dispatch record moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
