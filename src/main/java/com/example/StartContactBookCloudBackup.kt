/*
 * Starts a contact-book cloud backup at once when sharing is allowed, with the profile backup when
 * the agreed scope covers the profile. Otherwise it records
 * MANUAL_BACKUP as the pending consent action and sets the dialog flag, using Compose state that
 * the caller owns.
 */
package com.example

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.ui.components.ContactsBackupConsentAction

import com.example.data.sync.SupabasePhonebookSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun startContactBookCloudBackupConsent(
    canShare: Boolean,
    context: Context,
    coroutineScope: CoroutineScope,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    // canShare alone picks the path, and context and coroutineScope are used only when it is true.
    if (canShare) {
        runContactBookCloudBackup(context, coroutineScope)
        if (com.example.util.LocalProfileBackupManager.grantedBackupScope(context)?.includesProfile == true) {
            com.example.ui.screens.runProfileBackupNow(coroutineScope, context, com.example.data.repository.UserPreferencesRepository(context.applicationContext))
        }
    } else {
        pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
        showContactsBackupConsentDialog.value = true
    }
}

/**
 * Uploads the whole phone book to the person's cloud contact directory in [coroutineScope], then
 * tells the person how it went.
 */
internal fun runContactBookCloudBackup(context: Context, coroutineScope: CoroutineScope) {
    coroutineScope.launch(Dispatchers.IO) {
        val res = try {
            SupabasePhonebookSyncManager.uploadAllPhonebookContacts(context).map { }
        } catch (e: Exception) {
            Result.failure(e)
        }
        withContext(Dispatchers.Main) { reportContactBookBackup(res, context) }
    }
}
