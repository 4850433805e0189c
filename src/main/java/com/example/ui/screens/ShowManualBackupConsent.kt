/*
 * Opens the contacts backup consent dialog for a manual backup, setting the pending action first
 * so the dialog knows what the consent is for.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.ui.components.ContactsBackupConsentAction

internal fun showManualBackupConsent(
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
    showContactsBackupConsentDialog.value = true
}
