/*
 * Decides at startup whether to restore user data, and returns true only when a restore succeeded.
 * It reads the profile name and handle from preferences and the blocked and tag counts from the
 * database. A private preferences file holds the last recorded build number and a flag showing
 * whether a fresh-install restore was already tried. The upgrade snapshot runs before the
 * fresh-install check, so it also runs on installs that are not fresh.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.flow.firstOrNull
import kotlin.coroutines.cancellation.CancellationException

/**
 * Automatically restore a backup if the app data looks like a fresh install.
 *
 * Tries the cloud backup first and falls back to the local backup file.
 */
suspend fun autoRestoreIfFreshInstall(
    userPrefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    context: Context
): Boolean {
    // Any exception that escapes the steps below is logged, and the function then returns false.
    try {
        val name = userPrefs.getUserProfileName().firstOrNull() ?: ""
        val handle = userPrefs.getUserProfileHandle().firstOrNull() ?: ""

        // Check if database is empty or default profile is in use; a failed count is treated as empty
        val blockedCount = try { db.callerDao().getBlockedCount() } catch (e: Exception) { 0 }
        // Both counts fall back to 0 on error, so a failing query makes the data look empty and
        // leads toward a restore.
        val tagsCount = try { db.callerDao().getCustomTagsCount() } catch (e: Exception) { 0 }
        
        // Priority 1: Authoritative Remote Cloud Backup Restore
        // If we have NO blocked numbers, NO custom tags, and hold no metadata identity, we evaluate this as a fresh install.
        val hasIdentity = name.isNotBlank() && name != "Device Owner" && name != "Google User" && handle.isNotBlank()
        
        // Example: zero blocked numbers, zero tags and the name "Google User" give no identity, so
        // the install counts as fresh.
        val isFreshInstall = blockedCount <= 0 && tagsCount <= 0 && !hasIdentity
        
        // Tracks the last seen build and whether a fresh-install restore was already tried
        val prefs = context.getSharedPreferences("whocaller_local_backup_meta", Context.MODE_PRIVATE)
        val lastRecordedVersionCode = prefs.getInt("last_known_version_code", 0)
        val hasAttemptedFreshRestore = prefs.getBoolean("has_attempted_fresh_restore", false)
        
        // UPGRADE SAFETY NET: on the first launch of a newer build, capture the current
        // database to a local backup and start a cloud upload of it before anything is
        // restored. Both are guarded — a backup glitch must never block the upgrade.
        val currentVersionCode = AppUpdateManager.getCurrentVersionCode(context).toInt()
        val isAppUpgrade = currentVersionCode > lastRecordedVersionCode
        if (isAppUpgrade) {
            // The number is stored before the backup runs, so a failed backup is not retried on
            // the next launch; a stored value at or above the installed build number skips this block.
            prefs.edit().putInt("last_known_version_code", currentVersionCode).apply()
            try {
                LocalProfileBackupManager.createLocalBackup(context, db, userPrefs)
                LocalProfileBackupManager.lastAutoCloudBackupTimestamp = System.currentTimeMillis()
                LocalProfileBackupManager.backupToCloud(context, db, userPrefs)
            } catch (e: Exception) {
                SafeLog.w("LocalProfileBackup", "Could not make the upgrade safety net: ${e.javaClass.simpleName}")
            }
        }

        if (!isFreshInstall || hasAttemptedFreshRestore) {
            return false
        }

        // The flag is set before the restore calls, so a failure or crash part way through still
        // blocks another automatic attempt.
        prefs.edit().putBoolean("has_attempted_fresh_restore", true).apply()
        SafeLog.d("LocalProfileBackup", "Attempting authoritative cloud restore on fresh installation...")
        val cloudRestore = LocalProfileBackupManager.restoreFromCloud(context, db, userPrefs)
        if (cloudRestore.isSuccess) {
            return true
        }

        // Priority 2: Fallback to local file backup if Cloud fails or no data found
        val currentUser = SessionAuthManager.currentUser.value
        // A non-blank session phone number is used first; otherwise the stored profile phone,
        // which may be null, picks the local backup to check.
        val sessionPhoneNumber = currentUser?.phoneNumber?.takeIf { it.isNotBlank() }
            ?: userPrefs.getUserProfilePhone().firstOrNull()
        
        val hasBackup = LocalProfileBackupManager.hasLocalBackup(context, sessionPhoneNumber)
        
        if (hasBackup) {
            SafeLog.d("LocalProfileBackup", "Falling back to local backup restore...")
            val localRestore = LocalProfileBackupManager.restoreLocalBackup(
                context = context,
                db = db,
                userPrefs = userPrefs,
                phoneNumber = sessionPhoneNumber
            )
            // If the local restore fails, the function returns false with no further fallback.
            return localRestore.isSuccess
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SafeLog.e("LocalProfileBackup", "Error in autoRestoreIfFreshInstall", e)
    }
    // Reached when no local backup exists, or after a logged exception.
    return false
}
