/*
 * Restores saved profile details from a local backup into the app database and user preferences,
 * then tells the user how it went. A failed result and a thrown error both end in a notification
 * instead of propagating to the caller. The caller's restoring flag is cleared in every case.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BackupSummary
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope

private suspend fun restoreProfileDetails(
    context: Context,
    scope: CoroutineScope,
    userPrefs: UserPreferencesRepository,
    onSyncContactsAndLogs: (() -> Unit)?,
    backupSummary: MutableState<BackupSummary>,
    isRestoringProfile: MutableState<Boolean>
) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        val result = LocalProfileBackupManager.restoreProfileDetails(
            context,
            db,
            userPrefs
        )
        // On success, the summary is re-read from the backup manager first, and then the sync
        // callback runs only if one was supplied.
        if (result.isSuccess) {
            LocalProfileBackupManager.getBackupSummary(context)?.let { backupSummary.value = it }
            onSyncContactsAndLogs?.invoke()
            TronConsoleNotifier.notify(context, "✅ Profile details restored successfully!")
        } else {
            // A failure that carries no exception message is reported as no backup found.
            val errorMsg = result.exceptionOrNull()?.message ?: "No backup found"
            TronConsoleNotifier.notify(context, "Profile restore failed: $errorMsg")
        }
    } catch (e: Throwable) {
        // Errors from opening the database or restoring are logged and shown to the user, not
        // rethrown.
        SafeLog.e("SettingsScreen", "Error during restoreProfileDetails", e)
        TronConsoleNotifier.notify(
            context, 
            "Profile restore failed: ${e.localizedMessage ?: "Unknown error"}"
        )
    } finally {
        // This runs after success, failure or exception alike, so the flag is false whenever this
        // function returns.
        isRestoringProfile.value = false
    }
}
