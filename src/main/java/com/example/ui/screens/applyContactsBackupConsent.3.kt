/*
 * Saves the chosen contacts-backup consent scope. When the action is a manual backup, it either
 * starts a profile backup at once or tells the user that only contacts are shared.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope

suspend fun applyContactsBackupConsent(
    userPrefs: UserPreferencesRepository,
    chosenScope: ContactsBackupConsentScope,
    action: ContactsBackupConsentAction,
    context: Context,
    coroutineScope: CoroutineScope
) {
    userPrefs.setContactsBackupConsent(chosenScope)
    // Any other action just records the scope.
    if (action == ContactsBackupConsentAction.MANUAL_BACKUP) {
        if (chosenScope.includesProfile) {
            runProfileBackupNow(
                scope = coroutineScope,
                context = context,
                userPrefs = userPrefs
            )
        } else {
            // A manual backup was asked for, but the scope excludes the profile, so the user gets
            // a notice and no backup runs.
            TronConsoleNotifier.notify(context, "Your profile stays on this phone. Only your contacts are shared.")
        }
    }
}
