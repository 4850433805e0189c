/*
 * Persists a backup consent scope, then branches on the consent action and on whether the profile
 * or the contacts are the target. Depending on the branch, it starts a backup, toggles auto-backup
 * flags or shows a console notice. Backups are launched through helpers that receive the shared
 * coroutine scope and the Compose state holders for progress flags and the summary. The scope is
 * stored before the branch, so every path leaves the chosen consent saved, including a null
 * action.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier
import com.example.util.BackupSummary

import kotlinx.coroutines.CoroutineScope

/**
 * Saves the user's chosen backup consent scope for **contacts** and/or the
 * **profile**, then applies it according to the consent action.
 */
internal suspend fun applyContactsBackupConsent(
    userPrefs: UserPreferencesRepository,
    chosenScope: ContactsBackupConsentScope,
    action: ContactsBackupConsentAction?,
    isProfileBackup: Boolean,
    context: Context,
    coroutineScope: CoroutineScope,
    isBackingUpContacts: MutableState<Boolean>,
    backupSummary: MutableState<BackupSummary?>,
    isBackingUpProfile: MutableState<Boolean>
) {
    // Always persist the chosen scope.
    userPrefs.setContactsBackupConsent(chosenScope)

    when (action) {
        // A manual backup runs once, right away, and only if the scope covers the target;
        // otherwise the user is told what stays on the phone.
        ContactsBackupConsentAction.MANUAL_BACKUP -> {
            if (isProfileBackup) {
                if (chosenScope.includesProfile) {
                    runProfileBackupNow(
                        coroutineScope = coroutineScope,
                        isBackingUpProfile = isBackingUpProfile,
                        context = context,
                        userPrefs = userPrefs,
                        backupSummary = backupSummary
                    )
                } else {
                    TronConsoleNotifier.notify(context, "Your profile stays on this phone. Only your contacts are shared.")
                }
            } else {
                if (chosenScope.includesContacts) {
                    runContactsBackupNow(
                        coroutineScope = coroutineScope,
                        isBackingUpContacts = isBackingUpContacts,
                        context = context,
                        userPrefs = userPrefs,
                        backupSummary = backupSummary
                    )
                } else {
                    TronConsoleNotifier.notify(context, "Your contacts stay on this phone. Only your profile is shared.")
                }
            }
        }
        // Automatic mode sets the target's auto-backup flag to match the scope, and it runs an
        // immediate backup only when that flag is enabled.
        ContactsBackupConsentAction.AUTOMATIC_BACKUP -> {
            if (isProfileBackup) {
                // The flag takes includesProfile directly, so a contacts-only scope turns profile
                // auto-backup off.
                userPrefs.setAutoBackupProfileEnabled(chosenScope.includesProfile)
                if (chosenScope.includesProfile) {
                    runProfileBackupNow(
                        coroutineScope = coroutineScope,
                        isBackingUpProfile = isBackingUpProfile,
                        context = context,
                        userPrefs = userPrefs,
                        backupSummary = backupSummary
                    )
                }
            } else {
                // Contacts auto-backup follows whether the scope includes contacts.
                if (chosenScope.includesContacts) {
                    userPrefs.setAutoBackupContactsEnabled(true)
                    // Contacts auto-backup starts through runPhonebookBackupNow, which takes only
                    // the scope and the context, unlike the manual contacts path.
                    runPhonebookBackupNow(
                        coroutineScope = coroutineScope,
                        context = context
                    )
                } else {
                    userPrefs.setAutoBackupContactsEnabled(false)
                }
            }
        }
        // Changing the scope only disables auto-backup flags; it never enables them or starts a
        // backup. For example, a contacts-only scope switches profile auto-backup off and leaves
        // the contacts flag as it was.
        ContactsBackupConsentAction.CHANGE_SCOPE -> {
            // Turn off auto-backup for whatever is no longer in the chosen scope.
            if (!chosenScope.includesContacts) {
                userPrefs.setAutoBackupContactsEnabled(false)
            }
            if (!chosenScope.includesProfile) {
                userPrefs.setAutoBackupProfileEnabled(false)
            }
        }
        null -> {
            // No action: only the consent scope is saved.
        }
    }
}
