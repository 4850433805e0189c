/*
 * Moves a business contact to the recycle bin by its phone number with the current time, then
 * triggers an automatic local snapshot, then calls notifyAmcRecordMoved on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun moveEntityToRecycleBin(
    context: Context,
    entity: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    val nowMs = System.currentTimeMillis()
    // If this call throws, the snapshot and notice below are both skipped.
    CloudBusinessCrmManager.moveToRecycleBin(context, entity.phone, nowMs)
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        notifyAmcRecordMoved(context)
    }
}
