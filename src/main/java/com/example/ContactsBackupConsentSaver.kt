/*
 * Saves the user's contacts-backup consent scope. When the request came from a manual backup, it
 * either starts the cloud export or tells the user that only their profile is shared.
 */
package com.example

import android.content.Context
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope

/** Saves the chosen consent scope and, for a manual backup, runs the matching export. */
suspend fun saveContactsBackupConsent(
    userPrefs: UserPreferencesRepository,
    chosenScope: ContactsBackupConsentScope,
    action: ContactsBackupConsentAction,
    context: Context,
    coroutineScope: CoroutineScope
) {
    // The scope is saved before the action is checked, so it is stored even when no backup runs.
    userPrefs.setContactsBackupConsent(chosenScope)
    if (action == ContactsBackupConsentAction.MANUAL_BACKUP) {
        // A scope that leaves out contacts skips the export and shows a standard-importance notice
        // instead.
        if (chosenScope.includesContacts) runContactBookCloudBackup(context, coroutineScope)
        else TronConsoleNotifier.notify(
            context,
            "Your contacts stay on this phone. Only your profile is shared.",
            importance = PopupImportance.STANDARD
        )
    }
}
