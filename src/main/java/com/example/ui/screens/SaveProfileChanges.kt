/*
 * Saves an edited profile in three steps. First, a photo picked on the device is compressed and
 * uploaded, so only a remote URL is ever published. Next, the profile fields are published through
 * the sync service. Last, a profile backup runs, or consent for it is requested. The MutableState
 * holders are read, and a successful upload also writes the remote URL back into photoUrlInput and
 * the stored preference. Upload and publish failures are only logged, so the backup step always
 * runs.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import com.example.data.api.HostingerSyncService
import com.example.ui.components.ContactsBackupConsentAction
import com.example.util.LocalProfileBackupManager
import com.example.util.ProfileLinkItem
import com.example.util.ProfilePhotoHelper
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.launch

internal suspend fun saveProfileChanges(
    context: Context,
    cleanHandle: String,
    effectivePhone: String,
    userPrefs: UserPreferencesRepository,
    trimmedName: String,
    trimmedBusiness: String,
    trimmedBio: String,
    isEmailLocked: Boolean,
    isNewEmailValid: Boolean,
    cleanEmailInput: String,
    isEmailPublic: Boolean,
    isPhonePublic: Boolean,
    photoUrlInput: MutableState<String>,
    defaultDerivedHandle: String,
    emailInput: MutableState<String>,
    effectiveEmail: String,
    avatarInput: MutableState<String>,
    linksInput: MutableState<List<ProfileLinkItem>>,
    coverPhotoUrlInput: MutableState<String>,
    coroutineScope: CoroutineScope,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: MutableState<Boolean>,
) {
    try {
        var currentPhotoUrl = photoUrlInput.value
        // Only file: and content: schemes count as local; any other value, including an empty one,
        // skips the upload and is published unchanged.
        val isLocal = currentPhotoUrl.startsWith("file:") || currentPhotoUrl.startsWith("content:")
        
        if (isLocal) {
            try {
                val targetUri = Uri.parse(currentPhotoUrl)
                val compressedBytes = ProfilePhotoHelper.compressToThumbnail(context, targetUri, 512, 85)
                if (compressedBytes != null) {
                    // A blank handle falls back to defaultDerivedHandle, so the upload never gets
                    // an empty handle.
                    val targetHandleForUpload = cleanHandle.ifBlank { defaultDerivedHandle }
                    val uploadResult = HostingerSyncService.uploadProfilePhoto(context, compressedBytes, targetHandleForUpload, effectivePhone)
                    if (uploadResult.isSuccess) {
                        val remoteUrl = uploadResult.getOrNull() ?: ""
                        // A success carrying a blank URL leaves the local URI in currentPhotoUrl,
                        // which the check below then clears.
                        if (remoteUrl.isNotBlank()) {
                            currentPhotoUrl = remoteUrl
                            photoUrlInput.value = remoteUrl
                            userPrefs.setUserProfilePhotoUrl(remoteUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catching here keeps an upload error from skipping the publish step.
                SafeLog.w("ProfileScreen", "Something in this part did not work", e)
            }
            // If upload failed but it was a local URI, don't save that invalid URI to remote
            if (currentPhotoUrl.startsWith("file:") || currentPhotoUrl.startsWith("content:")) {
                currentPhotoUrl = ""
            }
        }

        // A blank name is published as the fixed label instead of an empty string.
        val nameToPublish = trimmedName.ifBlank { "Device Owner" }
        // An unlocked, valid new address wins; otherwise the typed field is used, or
        // effectiveEmail when that field is blank.
        val emailToPublish = if (!isEmailLocked && isNewEmailValid) cleanEmailInput else {
            val emailStr = emailInput.value
            if (emailStr.isBlank()) effectiveEmail else emailStr
        }

        HostingerSyncService.publishSocialProfile(
            context = context,
            handle = cleanHandle,
            displayName = nameToPublish,
            headline = trimmedBusiness,
            bio = trimmedBio,
            phone = effectivePhone,
            email = emailToPublish,
            isSimVerified = null,
            avatarEmoji = avatarInput.value,
            links = linksInput.value,
            photoUrl = currentPhotoUrl,
            coverPhotoUrl = coverPhotoUrlInput.value,
            isEmailPublic = isEmailPublic,
            isPhonePublic = isPhonePublic
        )
    } catch (e: Exception) {
        // Publish errors are logged and swallowed, so execution continues to the backup step.
        SafeLog.w("ProfileScreen", "Something in this part did not work", e)
    }

    // Back up the profile right away if the granted scope covers it; otherwise ask for consent.
    val backupScope = LocalProfileBackupManager.grantedBackupScope(context)
    // A null scope counts as not granted, because only an explicit true runs the backup.
    if (backupScope?.includesProfile == true) {
        runProfileBackupNow(
            coroutineScope = coroutineScope,
            context = context,
            userPrefs = userPrefs,
        )
    } else {
        // The dialog state holders are handed to showManualBackupConsent on the main dispatcher.
        withContext(Dispatchers.Main) {
            showManualBackupConsent(
                pendingBackupConsentAction = pendingBackupConsentAction,
                showContactsBackupConsentDialog = showContactsBackupConsentDialog,
            )
        }
    }
}

/*
 * Validates an edited profile, writes every field to local preferences, mirrors the changed name,
 * email, business and images into the signed-in session, then hands the rest to profileSyncTask on
 * an IO coroutine. An invalid new email or a taken handle makes the function return before
 * anything is written. The Compose state holders are read only for their current values and are
 * passed through unchanged to the sync task. The function suspends during the handle check and the
 * preference writes, so it must run inside a coroutine. Editing mode closes once the sync is
 * launched, without waiting for it to finish.
 */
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
            avatarEmoji = avatarInput.value,
            photoUrl = photoUrlInput.value,
        )
        com.example.util.SessionAuthManager.saveSession(context, updatedSession)
    }

    // launch returns at once, so the success message below shows before the sync has run.
    coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
        saveProfileChanges(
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
