/*
 * Starts a manual contacts backup. When sharing is allowed, it hands the shared progress flags,
 * database, preferences and consent state to runContactsBackupNow. Otherwise it only records
 * MANUAL_BACKUP as the pending action and raises the consent dialog flag.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import kotlinx.coroutines.CoroutineScope

/**
 * Manual backup entry point: backs up right away when sharing is allowed, otherwise asks for consent first.
 */
internal fun startContactsBackupAction(
    canShare: Boolean,
    coroutineScope: CoroutineScope,
    isBackingUpContacts: MutableState<Boolean>,
    isRestoringContacts: MutableState<Boolean>,
    context: Context,
    db: WhoCallerDatabase,
    prefs: UserPreferencesRepository,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    if (canShare) {
        runContactsBackupNow(
            coroutineScope = coroutineScope,
            isBackingUpContacts = isBackingUpContacts,
            isRestoringContacts = isRestoringContacts,
            context = context,
            db = db,
            prefs = prefs,
            pendingBackupConsentAction = pendingBackupConsentAction,
            showContactsBackupConsentDialog = showContactsBackupConsentDialog
        )
    } else {
        // The pending action is set before the dialog flag so the consent dialog can tell which
        // action asked for it; no backup runs on this branch.
        pendingBackupConsentAction.value = ContactsBackupConsentAction.MANUAL_BACKUP
        showContactsBackupConsentDialog.value = true
    }
}
