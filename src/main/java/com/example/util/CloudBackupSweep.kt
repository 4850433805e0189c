/*
 * Runs an endless coroutine loop that wakes every 30 minutes and reads the granted backup scope
 * and the user's automatic-backup consents from LocalProfileBackupManager. It then uses that
 * manager's shared timestamps and pending flag to decide whether to run an incremental contacts
 * backup, a cloud backup, both or neither. The loop ends only through cancellation, which is
 * rethrown; any other exception is logged and the next cycle starts after another delay.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Continuous backup sweep:
 * - Runs every 30 minutes.
 * - Every 6 hours, snapshots the contacts phonebook.
 * - Every 30 minutes, pushes to cloud if mutations were detected.
 * - Respects user's automatic backup consent.
 */
private suspend fun cloudBackupSweep(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
    while (true) {
        // Wait 30 min before each sweep
        delay(1_800_000L)
        try {
            val appContext = context.applicationContext
            // A null scope means nothing is granted, so this cycle does no backup work.
            val googleScope = LocalProfileBackupManager.grantedBackupScope(appContext)
            if (googleScope == null) {
                // The pending flag is cleared and continue returns to the 30-minute delay,
                // skipping both checkpoints.
                LocalProfileBackupManager.pendingCloudBackup = false
                continue
            }

            val includeContacts = googleScope.includesContacts &&
                LocalProfileBackupManager.isAutomaticContactsBackupAllowed(context.applicationContext)
            val includeProfileData = googleScope.includesProfile &&
                LocalProfileBackupManager.isAutomaticProfileBackupAllowed(context.applicationContext)

            // Each part is included only when both the grant and the matching consent hold. For
            // example, contacts granted and allowed with profile not allowed gives CONTACTS;
            // neither gives null, which blocks the cloud push below.
            val effectiveScope = when {
                includeContacts && includeProfileData -> com.example.data.repository.ContactsBackupConsentScope.ALL
                includeContacts -> com.example.data.repository.ContactsBackupConsentScope.CONTACTS
                includeProfileData -> com.example.data.repository.ContactsBackupConsentScope.PROFILE
                else -> null
            }

            // The 6-hour interval is 21_600_000 ms, and there must be 60 s of quiet since the last
            // mutation. If the interval has passed but a mutation came 30 s ago, the snapshot
            // waits for a later cycle.
            val nowMs = System.currentTimeMillis()

            // PHONEBOOK CHECKPOINT: every 6 hours + no mutations in last 60s
            if (includeContacts &&
                nowMs - LocalProfileBackupManager.lastPhonebookBackupTimestamp >= 21_600_000L &&
                nowMs - LocalProfileBackupManager.lastMutationAtMs >= 60_000L
            ) {
                // The timestamp is stamped before the backup runs, so a backup that throws still
                // waits another 6 hours.
                LocalProfileBackupManager.lastPhonebookBackupTimestamp = nowMs
                LocalProfileBackupManager.runIncrementalContactBackup(appContext)
            }

            // FULL CLOUD BACKUP: every 30 min + pending mutations
            if (LocalProfileBackupManager.pendingCloudBackup
                && effectiveScope != null
                && System.currentTimeMillis() - LocalProfileBackupManager.lastMutationAtMs >= 60_000L
            ) {
                // The clock is read again because the contacts backup above may have taken time.
                val now30 = System.currentTimeMillis()
                // This allows at most one cloud push per 30 minutes, measured from the last push
                // attempt rather than the last success.
                if (now30 - LocalProfileBackupManager.lastAutoCloudBackupTimestamp >= 1_800_000L) {
                    LocalProfileBackupManager.lastAutoCloudBackupTimestamp = now30
                    val result = LocalProfileBackupManager.backupToCloud(
                        appContext, db, userPrefs, effectiveScope, false
                    )
                    // Success or a consent requirement clears the flag; any other failure leaves
                    // it set, so the push is retried next cycle.
                    when {
                        result.isSuccess -> LocalProfileBackupManager.pendingCloudBackup = false
                        result.isBackupConsentRequired() -> LocalProfileBackupManager.pendingCloudBackup = false
                        else -> {} // keep pending, retry next cycle
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e // Respect coroutine cancellation
        } catch (e: Exception) {
            SafeLog.w("LocalProfileBackup", "Auto cloud backup sweep error: ${e.message}")
        }
    }
}
