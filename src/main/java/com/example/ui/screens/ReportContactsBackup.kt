/*
 * Turns the result of a backup into feedback: a success message with the contact count, a consent
 * dialog, or a general failure message.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BackupSummary

/**
 * Reports the result of a manual contacts backup. A refused backup opens the
 * consent dialog instead of showing a failure; the busy flag is always cleared.
 */
private fun reportContactsBackup(
    res: Result<BackupSummary>,
    context: Context,
    wasRefused: Boolean,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction>,
    showContactsBackupConsentDialog: MutableState<Boolean>,
    isBackingUpContacts: MutableState<Boolean>,
) {
    try {
        // wasRefused is read only on failure, so a successful result always reports success even
        // when the flag is true.
        if (res.isSuccess) {
            val n = res.getOrNull()?.contactsCount ?: 0
            TronConsoleNotifier.notify(context, "\u00e2\u0153\u2026 $n contacts are safely backed up.")
        } else if (wasRefused) {
            // The dialog opens only after its action is set to MANUAL_BACKUP.
            pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
            showContactsBackupConsentDialog.value = true
        } else {
            TronConsoleNotifier.notify(
                context,
                "We couldn't back up your contacts just now. They are still safe on this phone."
            )
        }
    } finally {
        // Because this runs in finally, the busy flag is cleared even if a notify call or a state
        // write throws.
        isBackingUpContacts.value = false
    }
}
