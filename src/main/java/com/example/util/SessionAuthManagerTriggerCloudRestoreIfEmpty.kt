/*
 * Runs an automatic cloud restore after sign-in. It waits, reads the current user from
 * SessionAuthManager, and reports the login when a phone number is known. It then restores the
 * local profile from the cloud, restores tracked sessions and syncs billing, in that order. Any
 * exception stops the remaining steps and is logged as a warning.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.delay

internal suspend fun triggerCloudRestoreIfEmpty(appContext: Context?) {
        try {
            // delay takes milliseconds, so this waits 12 seconds before any work starts.
            delay(12000)
            
            val preferencesRepo = UserPreferencesRepository(appContext!!)
            val database = WhoCallerDatabase.getDatabase(appContext)
            val user = SessionAuthManager._currentUser.value
            // A blank phone number or email becomes null, so the restore call gets null rather
            // than an empty string.
            val identifier = user?.phoneNumber?.takeIf { it.isNotBlank() }
            val email = user?.email?.takeIf { it.isNotBlank() }
            val deviceId = com.example.util.LicenseSecurityManager.getHardwareDeviceId(appContext)
            
            // Report the login with the user's phone number and this device's hardware id
            if (!identifier.isNullOrBlank()) {
                com.example.util.CloudBusinessCrmManager.onUserLogin(appContext, identifier, deviceId)
            }
            
            val restoreResult = LocalProfileBackupManager.restoreFromCloud(appContext, database, preferencesRepo, identifier, email)
            SafeLog.i("SessionAuthManager", "Automatic post-auth cloud restore outcome: ${restoreResult.isSuccess}")
            FeatureUsageTracker.restoreActiveSessions(appContext)
            ComputeBillingManager.syncWithCloud(appContext)
        } catch (e: Exception) {
            SafeLog.w("SessionAuthManager", "Post-auth cloud restore skipped: ${e.message}")
        }
    }
