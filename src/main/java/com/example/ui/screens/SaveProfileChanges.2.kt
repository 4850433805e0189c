/*
 * Validates an edited profile, writes every field to local preferences, mirrors the changed name,
 * email, business and images into the signed-in session, then hands the rest to profileSyncTask on
 * an IO coroutine. An invalid new email or a taken handle makes the function return before
 * anything is written. The Compose state holders are read only for their current values and are
 * passed through unchanged to the sync task. The function suspends during the handle check and the
 * preference writes, so it must run inside a coroutine. Editing mode closes once the sync is
 * launched, without waiting for it to finish.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ProfileLinkItem
import kotlinx.coroutines.launch

/**
 * Validates and saves the edited profile on this phone, updates the current session
 * and starts a background sync on the IO dispatcher.
 */
private suspend fun saveProfileChanges(
    isEmailLocked: Boolean,
    cleanEmailInput: String,
    isNewEmailValid: Boolean,
    context: Context,
    cleanHandle: String,
    effectivePhone: String,
    effectiveEmail: String,
    userPrefs: UserPreferencesRepository,
    trimmedName: String,
    trimmedBusiness: String,
    trimmedBio: String,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    savedHandle: androidx.compose.runtime.State<String>,
    avatarInput: androidx.compose.runtime.MutableState<String>,
    photoUrlInput: androidx.compose.runtime.MutableState<String>,
    coverPhotoUrlInput: androidx.compose.runtime.MutableState<String>,
    linksInput: androidx.compose.runtime.MutableState<List<ProfileLinkItem>>,
    isEmailPublic: Boolean,
    isPhonePublic: Boolean,
    defaultDerivedHandle: String,
    emailInput: androidx.compose.runtime.MutableState<String>,
    pendingBackupConsentAction: androidx.compose.runtime.MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: androidx.compose.runtime.MutableState<Boolean>,
    isEditing: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A blank entry skips this check, and a locked email is never revalidated.
    if (!isEmailLocked && cleanEmailInput.isNotBlank() && !isNewEmailValid) {
        TronConsoleNotifier.notify(context, "Please enter a valid email address (e.g. name@example.com)")
        return
    }

    // Only a changed, non-default handle is checked for availability
    if (cleanHandle != savedHandle.value && cleanHandle.isNotBlank() && cleanHandle != "user") {
        // Network lookup. A failed Result, such as a network error, is ignored, so the save goes
        // on as if the handle were free.
        val result = HostingerSyncService.checkHandleAvailable(context, cleanHandle, effectivePhone, effectiveEmail)
        if (result.isSuccess) {
            // A success that carries no value counts as available, with an empty message.
            val (available, message) = result.getOrNull() ?: Pair(true, "")
            if (!available) {
                TronConsoleNotifier.notify(context, "⚠️ $message")
                return
            }
        }
    }

    // Preference writes run one after another, so a failure partway leaves the earlier fields
    // saved.
    userPrefs.setUserProfileName(trimmedName)
    userPrefs.setUserProfileBusiness(trimmedBusiness)
    userPrefs.setUserProfileBio(trimmedBio)
    userPrefs.setUserProfileAvatar(avatarInput.value)
    userPrefs.setUserProfilePhotoUrl(photoUrlInput.value)
    userPrefs.setUserProfileCoverPhotoUrl(coverPhotoUrlInput.value)
    userPrefs.setUserProfileLinks(linksInput.value)
    userPrefs.setUserProfileHandle(cleanHandle)
    // The email is locked right after its first valid save, so later saves skip both the
    // validation above and this write.
    if (!isEmailLocked && isNewEmailValid) {
        userPrefs.setUserProfileEmail(cleanEmailInput)
        userPrefs.setUserEmailLocked(true)
    }

    val currentSession = com.example.util.SessionAuthManager.currentUser.value
    if (currentSession != null) {
        // A blank name or business keeps the session's old value, for example a trimmedName of ""
        // leaves displayName as it was. Avatar and photo are always overwritten, even with blanks.
        val updatedSession = currentSession.copy(
            displayName = trimmedName.ifBlank { currentSession.displayName },
            email = if (!isEmailLocked && isNewEmailValid) cleanEmailInput else currentSession.email,
            businessName = trimmedBusiness.ifBlank { currentSession.businessName },
            avatarUrl = avatarInput.value,
            photoUrl = photoUrlInput.value,
        )
        com.example.util.SessionAuthManager.saveSession(context, updatedSession)
    }

    // launch returns at once, so the success message below shows before the sync has run.
    coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
        profileSyncTask(
            context,
            cleanHandle,
            effectivePhone,
            userPrefs,
            trimmedName,
            trimmedBusiness,
            trimmedBio,
            isEmailLocked,
            isNewEmailValid,
            cleanEmailInput,
            isEmailPublic,
            isPhonePublic,
            photoUrlInput,
            defaultDerivedHandle,
            emailInput,
            effectiveEmail,
            avatarInput,
            linksInput,
            coverPhotoUrlInput,
            coroutineScope,
            pendingBackupConsentAction,
            showContactsBackupConsentDialog
        )
    }
    // The wording says only "on this phone" because the remote sync may still be pending or may
    // fail.
    TronConsoleNotifier.notify(context, "✅ Profile saved on this phone.")
    isEditing.value = false
}
