/*
 * Stores the chosen consent scope first, then acts only on a manual backup request. For that
 * request, a scope that includes the profile starts the profile backup right away. Any other scope
 * shows a notice that only contacts are shared.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope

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
