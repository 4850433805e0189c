/*
 * Opens the contacts-backup consent dialog for a manual backup by updating two Compose states.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.components.ContactsBackupConsentAction

fun showManualBackupConsent(
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    // The action is recorded before the dialog flag turns true, so the pending action is already
    // set when the dialog appears.
    pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
    showContactsBackupConsentDialog.value = true
}
