/*
 * Records that the profile is published under the given handle, then either starts a profile
 * backup at once or asks for backup consent. A failure to save the preferences is only logged, so
 * the backup step still runs. The consent dialog state is changed on the main dispatcher.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rememberPublishedProfile(
    userPrefs: UserPreferencesRepository,
    cleanHandle: String,
    context: Context,
    coroutineScope: CoroutineScope,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: MutableState<Boolean>
) {
    try {
        userPrefs.setUserProfilePublished(true)
        userPrefs.setUserProfileHandle(cleanHandle)
    } catch (e: Exception) {
        SafeLog.e("ProfileScreen", "Could not remember the published profile", e)
    }

    // Back up right away if consent already covers the profile, otherwise ask for it.
    val scope = LocalProfileBackupManager.grantedBackupScope(context)
    // A null scope takes the consent branch, the same as a scope that doesn't include the profile.
    if (scope?.includesProfile == true) {
        runProfileBackupNow(
            coroutineScope=coroutineScope,
            context=context,
            userPrefs=userPrefs
        )
    } else {
        // The dialog's state is switched on Main because this suspend function may be running on
        // another dispatcher.
        withContext(Dispatchers.Main) {
            showManualBackupConsent(
                pendingBackupConsentAction=pendingBackupConsentAction,
                showContactsBackupConsentDialog=showContactsBackupConsentDialog
            )
        }
    }
}
