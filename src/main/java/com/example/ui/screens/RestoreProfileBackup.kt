/*
 * Restores a profile backup by trying the local file first and the cloud copy only if that fails.
 * Both attempts ask to bring handset settings back. Afterwards it clears the restoring flag and
 * reports either the restored counts or the error. The contacts and logs sync callback runs only
 * on success.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BackupSummary
import com.example.util.LocalProfileBackupManager

import kotlinx.coroutines.CoroutineScope

suspend fun restoreProfileBackup(
    context: Context,
    coroutineScope: CoroutineScope,
    userPrefs: UserPreferencesRepository,
    onSyncContactsAndLogs: (() -> Unit)?,
    backupSummary: MutableState<BackupSummary?>,
    isRestoring: MutableState<Boolean>
) {
    val db = WhoCallerDatabase.getDatabase(context, coroutineScope)
    // Passed on as is, and null when no backup summary is loaded.
    val localPath = backupSummary.value?.filePath
    var result = LocalProfileBackupManager.restoreLocalBackup(
        context, db, userPrefs, localPath,
        handsetSettings = LocalProfileBackupManager.HandsetSettings.BRING_BACK
    )
    // Fall back to the cloud backup when the local one can't be restored
    if (result.isFailure) {
        // The cloud result replaces the local one, so only the cloud outcome is reported after a
        // fallback.
        result = LocalProfileBackupManager.restoreFromCloud(
            context, db, userPrefs,
            handsetSettings = LocalProfileBackupManager.HandsetSettings.BRING_BACK
        )
    }
    isRestoring.value = false
    if (result.isSuccess) {
        val restoreRes = result.getOrNull()
        onSyncContactsAndLogs?.invoke()
        // Missing counts show as 0 and a missing name as "Profile". For example, a result with
        // only 12 contacts reads "12 contacts, Profile, 0 favorites, 0 labels, and 0 CRM leads".
        val contacts = restoreRes?.contactsRestored ?: 0
        val profileName = restoreRes?.profileName ?: "Profile"
        val favorites = restoreRes?.favoritesRestored ?: 0
        val labels = restoreRes?.customTagsRestored ?: 0
        val leads = restoreRes?.businessContactsRestored ?: 0
        TronConsoleNotifier.notify(
            context,
            "✅ Successfully restored: $contacts contacts, $profileName, $favorites favorites, " +
                    "$labels labels, and $leads CRM leads!"
        )
    } else {
        // String interpolation shows "null" when the failure carries no message.
        TronConsoleNotifier.notify(context, "❌ Restore error: ${result.exceptionOrNull()?.message}")
    }
}
