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
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction>,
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
            name = nameToPublish,
            businessName = trimmedBusiness,
            bio = trimmedBio,
            phone = effectivePhone,
            email = emailToPublish,
            telegram = null,
            avatarUrl = avatarInput.value,
            links = linksInput.value,
            photoUrl = currentPhotoUrl,
            coverPhotoUrl = coverPhotoUrlInput.value,
            emailPublic = isEmailPublic,
            phonePublic = isPhonePublic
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
        // The dialog state holders are handed to requestBackupConsent on the main dispatcher.
        withContext(Dispatchers.Main) {
            requestBackupConsent(
                nextAction = pendingBackupConsentAction,
                showDialog = showContactsBackupConsentDialog,
            )
        }
    }
}
