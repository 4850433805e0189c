/*
 * Saves the user's contacts-backup consent scope. When the request came from a manual backup, it
 * starts the cloud export of the phone book and of the profile, each when the scope covers it. When
 * it came from the automatic-backup switch, the nightly backup's switches (auto_backup_*) follow the
 * scope: each part it covers is switched on and backed up once now, the others are switched off.
 */
package com.example

import android.content.Context
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.screens.disableAutoBackupProfile
import com.example.ui.screens.enableAutoBackupContacts
import com.example.ui.screens.enableAutoBackupProfile
import com.example.ui.screens.runProfileBackupNow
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
        if (chosenScope.includesProfile) runProfileBackupNow(coroutineScope, context, userPrefs)
    } else if (action == ContactsBackupConsentAction.AUTOMATIC_BACKUP) {
        if (chosenScope.includesContacts) enableAutoBackupContacts(userPrefs, coroutineScope, context)
        else userPrefs.setAutoBackupContactsEnabled(false)
        if (chosenScope.includesProfile) {
            enableAutoBackupProfile(userPrefs)
            runProfileBackupNow(coroutineScope, context, userPrefs)
        } else disableAutoBackupProfile(userPrefs)
    }
}
