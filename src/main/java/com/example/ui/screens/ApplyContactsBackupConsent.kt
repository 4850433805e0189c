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
import com.example.util.BackupSummary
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

/*
 * Stores the chosen consent scope first, then acts only on a manual backup request. For that
 * request, a scope that includes the profile starts the profile backup right away. Any other scope
 * shows a notice that only contacts are shared.
 */
/**
 * Records the user's chosen backup scope (profile and/or contacts). For `MANUAL_BACKUP`, runs the
 * profile backup when the scope includes the profile, otherwise tells the user only contacts are shared.
 */
internal suspend fun applyContactsBackupConsent(
    userPrefs: UserPreferencesRepository,
    chosenScope: ContactsBackupConsentScope,
    action: ContactsBackupConsentAction,
    context: Context,
    coroutineScope: CoroutineScope,
) {
    userPrefs.setContactsBackupConsent(chosenScope)
    // Every action other than MANUAL_BACKUP stops after the scope is stored, with no backup and no
    // notice.
    if (action == ContactsBackupConsentAction.MANUAL_BACKUP) {
        if (chosenScope.includesProfile) {
            runProfileBackupNow(coroutineScope, context, userPrefs)
        } else {
            TronConsoleNotifier.notify(context, "Your profile stays on this phone. Only your contacts are shared.")
        }
    }
}

/*
 * Persists a backup consent scope, then branches on the consent action and on whether the profile
 * or the contacts are the target. Depending on the branch, it starts a backup, toggles auto-backup
 * flags or shows a console notice. Backups are launched through helpers that receive the shared
 * coroutine scope and the Compose state holders for progress flags and the summary. The scope is
 * stored before the branch, so every path leaves the chosen consent saved, including a null
 * action.
 */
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
