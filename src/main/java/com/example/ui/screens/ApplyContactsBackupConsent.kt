/*
 * Saves the scope the user chose in the contacts backup consent dialog and, when that dialog was
 * opened for a manual backup, acts on it. A scope including contacts starts the backup at once;
 * otherwise the user is told only the profile is shared.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier

import kotlinx.coroutines.CoroutineScope

suspend fun applyContactsBackupConsent(
    prefs: UserPreferencesRepository,
    chosenScope: ContactsBackupConsentScope,
    action: ContactsBackupConsentAction,
    context: Context,
    coroutineScope: CoroutineScope,
    isBackingUpContacts: MutableState<Boolean>,
    isRestoringContacts: MutableState<Boolean>,
    database: WhoCallerDatabase,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    // Consent is stored first, for every action, before any backup starts.
    prefs.setContactsBackupConsent(chosenScope)
    // Other actions only record the scope; no backup or notice follows.
    if (action == ContactsBackupConsentAction.MANUAL_BACKUP) {
        // A profile-only scope skips the backup entirely.
        if (chosenScope.includesContacts) {
            runContactsBackupNow(
                coroutineScope = coroutineScope,
                isBackingUpContacts = isBackingUpContacts,
                isRestoringContacts = isRestoringContacts,
                context = context,
                database = database,
                prefs = prefs,
                pendingBackupConsentAction = pendingBackupConsentAction,
                showContactsBackupConsentDialog = showContactsBackupConsentDialog
            )
        } else {
            TronConsoleNotifier.notify(
                context,
                "Your contacts stay on this phone. Only your profile is shared."
            )
        }
    }
}
