/*
 * Restores contacts from the local profile backup into the app database and tells the user how it
 * went. On success it re-reads the backup summary into shared state, calls the optional sync
 * callback and shows a success notice. A failed Result and any thrown error both end in a failure
 * notice. The outer finally clears the restoring flag on every path.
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
import kotlin.coroutines.cancellation.CancellationException

suspend fun restoreContactsFromBackup(
    context: Context,
    scope: CoroutineScope,
    repository: UserPreferencesRepository,
    onSyncContactsAndLogs: (() -> Unit)?,
    backupSummary: MutableState<BackupSummary>,
    isRestoringContacts: MutableState<Boolean>
) {
    try {
        // The inner try turns any Throwable but a cancellation, including errors from the notifier,
        // into a logged failure notice.
        try {
            val db = WhoCallerDatabase.getDatabase(context, scope)
            val result = LocalProfileBackupManager.restoreContacts(context, db, repository)
            if (result.isSuccess) {
                LocalProfileBackupManager.getBackupSummary(context)?.let { backupSummary.value = it }
                onSyncContactsAndLogs?.invoke()
                TronConsoleNotifier.notify(context, "✅ Restored contacts successfully!")
            } else {
                // A failed Result with no exception message is reported as "No backup found".
                val errorMsg = result.exceptionOrNull()?.message ?: "No backup found"
                TronConsoleNotifier.notify(context, "Contacts restore failed: $errorMsg")
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SafeLog.e("SettingsScreen", "Error during restoreContacts", e)
            TronConsoleNotifier.notify(context, "Contacts restore failed: ${e.localizedMessage ?: "Unknown error"}")
        }
    } finally {
        // This still runs if the catch block itself throws, so the flag never stays true.
        isRestoringContacts.value = false
    }
}
