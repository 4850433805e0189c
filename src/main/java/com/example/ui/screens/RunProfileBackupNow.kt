/*
 * Backs up the person's profile to the cloud at once, within the consent they gave. The work runs
 * on IO in the given scope; the busy flag, the refreshed backup summary and the outcome notice are
 * handed back on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BackupSummary
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts a profile backup with no busy flag or summary to update. */
internal fun runProfileBackupNow(
    coroutineScope: CoroutineScope,
    context: Context,
    userPrefs: UserPreferencesRepository,
) = runProfileBackupNow(coroutineScope, null, context, userPrefs, null)

/**
 * Starts a profile backup. Only the profile part travels, and only when the stored consent covers
 * it; [isBackingUpProfile] is true while it runs and [backupSummary] gets the new summary.
 */
internal fun runProfileBackupNow(
    coroutineScope: CoroutineScope,
    isBackingUpProfile: MutableState<Boolean>?,
    context: Context,
    userPrefs: UserPreferencesRepository,
    backupSummary: MutableState<BackupSummary?>?,
) {
    if (LocalProfileBackupManager.grantedBackupScope(context)?.includesProfile != true) {
        TronConsoleNotifier.notify(context, "Your profile stays on this phone. Only your contacts are shared.")
        return
    }
    isBackingUpProfile?.value = true
    coroutineScope.launch(Dispatchers.IO) {
        val db = WhoCallerDatabase.getDatabase(context)
        val result = LocalProfileBackupManager.backupToCloud(
            context, db, userPrefs, allowedScope = ContactsBackupConsentScope.PROFILE
        )
        withContext(Dispatchers.Main) {
            result.getOrNull()?.let { summary -> backupSummary?.value = summary }
            isBackingUpProfile?.value = false
            notifyProfileBackupResult(result, context)
        }
    }
}
