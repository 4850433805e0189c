/*
 * Restores contacts and custom labels from a cloud backup, reports the outcome through console
 * notices, and triggers a sync on success. Every path, including a thrown exception, clears the
 * restoring flag.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocalProfileBackupManager

import kotlin.coroutines.cancellation.CancellationException

suspend fun restoreContactsFromCloud(
        context: Context,
        database: WhoCallerDatabase,
        prefs: UserPreferencesRepository,
        onSyncClick: () -> Unit,
        isRestoringContacts: MutableState<Boolean>
) {
        try {
                val result =
                        LocalProfileBackupManager.restoreContacts(
                                context,
                                database,
                                prefs
                        )
                if (result.isSuccess) {
                        val summary = result.getOrNull()
                        // A null summary counts as zero restored contacts and labels rather than
                        // failing.
                        val contactsCount = summary?.contactsRestored ?: 0
                        val labelsCount = summary?.customTagsRestored ?: 0
                        TronConsoleNotifier.notify(
                                context,
                                "\u00e2\u0153\u2026 Restored $contactsCount contacts and $labelsCount labels from Cloud Drive!"
                        )
                        // Sync is requested only after a successful restore.
                        onSyncClick()
                } else {
                        // A failed result without an exception message is reported as a missing
                        // backup.
                        val errorMessage =
                                result.exceptionOrNull()?.message ?: "No cloud backup found"
                        TronConsoleNotifier.notify(context, "Restore failed: $errorMessage")
                }
        } catch (e: Exception) {
                if (e is CancellationException) throw e
                TronConsoleNotifier.notify(context, "Restore failed: ${e.message ?: "Unknown error"}")
        } finally {
                // Runs on success, failure and exception, so the restore indicator never stays on.
                isRestoringContacts.value = false
        }
}
