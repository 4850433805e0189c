/*
 * Waits 10 seconds, writes a local backup through LocalProfileBackupManager and then asks it for
 * an automatic cloud sync. An exception from either step is logged and not propagated.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.delay

/**
 * Creates a local snapshot after a short delay (10s),
 * then triggers an automatic cloud sync.
 */
private suspend fun autoSnapshot(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
    delay(10_000)
    try {
        // If the local backup throws, the cloud sync is never requested.
        LocalProfileBackupManager.createLocalBackup(context.applicationContext, db, userPrefs)
        // Also trigger an automatic cloud sync after the local snapshot
        LocalProfileBackupManager.triggerAutoCloudSync(context, db, userPrefs)
    } catch (e: Exception) {
        SafeLog.w("LocalProfileBackup", "triggerAutoSnapshot error: ${e.message}")
    }
}
