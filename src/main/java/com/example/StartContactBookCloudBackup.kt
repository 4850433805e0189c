/*
 * Starts a contact-book cloud backup at once when sharing is allowed. Otherwise it records
 * MANUAL_BACKUP as the pending consent action and sets the dialog flag, using Compose state that
 * the caller owns.
 */
package com.example

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.ui.components.ContactsBackupConsentAction

import kotlinx.coroutines.CoroutineScope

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
    } else {
        pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
        showContactsBackupConsentDialog.value = true
    }
}
