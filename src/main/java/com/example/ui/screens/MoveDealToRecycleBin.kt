/*
 * Moves a deal to the recycle bin by its phone number and the current time, then triggers an
 * automatic local snapshot, then posts a console notice on the main thread.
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

suspend fun moveDealToRecycleBin(
    context: Context,
    deal: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    val nowMs = System.currentTimeMillis()
    CloudBusinessCrmManager.moveToRecycleBin(context, deal.phone, nowMs)
    // The snapshot runs only after the cloud move returns, so a throw there also skips the notice.
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        TronConsoleNotifier.notify(context, "Deal record moved to 60-day Recycle Bin (Pure Cloud)")
    }
}
