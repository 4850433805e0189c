/*
 * Restores contacts from a local backup, reports the outcome through a console notification, and
 * always clears the restoring flag at the end.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocalProfileBackupManager
import kotlin.coroutines.cancellation.CancellationException

suspend fun restoreContactsTask(
    context: Context,
    database: WhoCallerDatabase,
    repository: UserPreferencesRepository,
    onSyncClick: () -> Unit,
    isRestoringContacts: MutableState<Boolean>
) {
    try {
        val result = LocalProfileBackupManager.restoreContacts(context, database, repository)
        // On success, missing summary counts are treated as zero, and onSyncClick runs before the
        // success notice is shown.
        if (result.isSuccess) {
            val summary = result.getOrNull()
            val restoredCount = summary?.contactsRestored ?: 0
            val labelCount = summary?.customTagsRestored ?: 0
            onSyncClick()
            TronConsoleNotifier.notify(context, "\u00e2\u0153\u2026 Restored $restoredCount contacts & $labelCount labels successfully!")
        } else {
            // A failed result with no exception message is reported as having no backup.
            val exc = result.exceptionOrNull()
            val errorMsg = exc?.message ?: "No backup found"
            TronConsoleNotifier.notify(context, "Restore failed: $errorMsg")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        TronConsoleNotifier.notify(context, "Restore failed: ${e.message ?: "Unknown error"}")
    } finally {
        // Running in finally resets the flag after success, failure and thrown exceptions alike,
        // so the restoring state never stays set.
        isRestoringContacts.value = false
    }
}
