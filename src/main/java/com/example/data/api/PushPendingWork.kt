/*
 * Merges a batch of queued changes into the personal cloud backup in one read-modify-write cycle.
 * The granted backup scope is checked first: with no consent every id is parked, and with contacts
 * excluded every id is acked without any network call. Otherwise the backup is downloaded once,
 * the whole batch is merged into it, and the result is uploaded once. Ids are acked only after the
 * upload succeeds.
 */
package com.example.data.api

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.PendingWork
import com.example.data.sync.PushOutcome
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import org.json.JSONObject

/**
 * Writes the waiting changes into the cloud personal backup with one download
 * and one upload.
 *
 * The first set of the outcome holds the ids that are done with, the second the
 * ids that stay parked on this phone; ids in neither were left for a later pass.
 */
internal suspend fun pushPendingWork(
    work: List<PendingWork>,
    context: Context,
    userPrefs: UserPreferencesRepository,
    db: WhoCallerDatabase
): PushOutcome {
    if (work.isEmpty()) return PushOutcome()
    // Insertion-ordered sets keep ids in batch order and drop duplicate ids.
    val acked = LinkedHashSet<String>()
    val parked = LinkedHashSet<String>()

    val backupScope = LocalProfileBackupManager.grantedBackupScope(context.applicationContext)
    if (backupScope == null) {
        // No agreement to share: the changes stay parked on this phone.
        parked.addAll(work.map { it.id })
        SafeLog.w("HostingerSync", "The waiting changes stay on this phone: the person has not agreed to share them yet")
        return PushOutcome(acked, parked)
    }
    if (!backupScope.includesContacts) {
        // The granted backup leaves out contacts, so the changes are settled without an upload.
        acked.addAll(work.map { it.id })
        return PushOutcome(acked, parked)
    }

    // Download once for the whole batch. A cloud that could not be read is not the
    // same as a missing backup: writing over it could replace the saved data.
    val remote = when (val r = HostingerSyncService.readCloudPersonalBackup(context, userPrefs)) {
        // With no backup yet, the merge starts from an empty object, so the upload creates the
        // backup.
        HostingerSyncService.CloudPersonalBackup.Absent -> JSONObject()
        HostingerSyncService.CloudPersonalBackup.Unreachable -> {
            SafeLog.w("HostingerSync", "The waiting changes could not reach the account: the cloud could not be read")
            // Both sets are still empty here, so every id is left for a later pass.
            return PushOutcome(acked, parked)
        }
        is HostingerSyncService.CloudPersonalBackup.Found -> r.data
    }

    // Merging into the downloaded document before writing keeps the other entries already in the
    // backup.
    val updated = HostingerSyncService.applyPendingWork(remote, work, db)

    // One upload for everything.
    val uploaded = HostingerSyncService.writeCloudPersonalBackup(context, userPrefs, updated)
    // A failed upload acks nothing, so the whole batch is retried later rather than any part of
    // it.
    if (uploaded) {
        acked.addAll(work.map { it.id })
    } else {
        SafeLog.w("HostingerSync", "The waiting changes could not reach the account: the cloud did not take them")
    }
    return PushOutcome(acked, parked)
}
