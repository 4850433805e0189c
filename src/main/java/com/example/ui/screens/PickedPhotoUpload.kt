/*
 * Turns a picked image into the profile photo: it shrinks it to a thumbnail, stores a local copy,
 * uploads the bytes and then republishes the whole profile with the returned URL. All work runs on
 * the IO dispatcher, and every user-facing notice is switched to Main. The local file URI is
 * written to the form state and preferences before the upload, so a photo stays set even if the
 * upload fails. A successful upload then overwrites that URI. Errors from compressing, saving or
 * uploading reach the outer catch, while publish errors are only logged.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ProfileLinkItem
import com.example.util.ProfilePhotoHelper
import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Compresses the picked photo, keeps a local copy, uploads it and republishes the profile with the shared URL.
internal suspend fun uploadPickedPhoto(
    context: Context,
    sourceUri: Uri,
    userPrefs: UserPreferencesRepository,
    effectivePhone: String,
    effectiveEmail: String,
    isEmailPublic: Boolean,
    isPhonePublic: Boolean,
    photoUrlInput: MutableState<String>,
    handleInput: MutableState<String>,
    defaultDerivedHandle: String,
    nameInput: MutableState<String>,
    effectiveName: String,
    businessInput: MutableState<String>,
    bioInput: MutableState<String>,
    avatarInput: MutableState<String>,
    linksInput: MutableState<List<ProfileLinkItem>>,
    coverPhotoUrlInput: MutableState<String>
) {
    withContext(Dispatchers.IO) {
            try {
                val thumbnailBytes = ProfilePhotoHelper.compressToThumbnail(context, sourceUri, 512, 85)
                // A null result means no thumbnail could be made, and the flow goes straight to
                // the no-photo notice.
                if (thumbnailBytes != null) {
                    // Save personal local backup to file
                    val localFile = ProfilePhotoHelper.saveThumbnailLocally(context, thumbnailBytes)
                    // If saving fails or yields no file, this becomes empty and the local URI is
                    // not recorded, but the upload still goes ahead.
                    val localUri = localFile?.toURI()?.toString() ?: ""

                    if (localUri.isNotBlank()) {
                        photoUrlInput.value = localUri
                        userPrefs.setUserProfilePhotoUrl(localUri)
                    }
                    withContext(Dispatchers.Main) {
                        notifyThumbnailSaved(context)
                    }

                    // Upload to the Hostinger server
                    val handle = handleInput.value.trim().removePrefix("@").lowercase().ifBlank { defaultDerivedHandle }
                    // The handle is normalised first, so " @Jane " becomes "jane", and a blank
                    // field falls back to defaultDerivedHandle.
                    val uploadResult = HostingerSyncService.uploadProfilePhoto(context, thumbnailBytes, handle, effectivePhone)
                    
                    // A successful upload that returns a blank URL skips republishing and keeps
                    // the local URI, but still reports completion.
                    uploadResult.fold(
                        onSuccess = { sharedUrl ->
                            if (sharedUrl.isNotBlank()) {
                                photoUrlInput.value = sharedUrl
                                userPrefs.setUserProfilePhotoUrl(sharedUrl)

                                // Update the shared profile on Hostinger with the uploaded photo URL
                                val currentHandle = handleInput.value.trim().removePrefix("@").lowercase().ifBlank { defaultDerivedHandle }
                                // The form fields are read again after the upload returns, so
                                // edits made while it ran are included in the published profile.
                                val currentName = nameInput.value.trim().ifBlank { effectiveName }
                                val currentBusiness = businessInput.value.trim()
                                val currentBio = bioInput.value.trim()

                                try {
                                    HostingerSyncService.publishSocialProfile(
                                        context,
                                        currentHandle,
                                        currentName,
                                        currentBusiness,
                                        currentBio,
                                        effectivePhone,
                                        effectiveEmail,
                                        null,
                                        avatarInput.value,
                                        linksInput.value,
                                        sharedUrl,
                                        coverPhotoUrlInput.value,
                                        isEmailPublic,
                                        isPhonePublic
                                    )
                                } catch (e: Exception) {
                                    // A publish failure is only logged, so the completion notice
                                    // below still appears.
                                    SafeLog.w("ProfileScreen", "Something in this part did not work", e)
                                }
                            }

                            withContext(Dispatchers.Main) {
                                // Runs after every successful upload, whether or not publishing
                                // happened or worked.
                                notifyUploaded(context)
                            }
                        },
                        onFailure = { failure ->
                            withContext(Dispatchers.Main) {
                                // On failure the local URI set earlier stays as the profile photo.
                                TronConsoleNotifier.notify(context, "Upload failed: ${failure.message}")
                            }
                        }
                    )
                } else {
                    withContext(Dispatchers.Main) {
                        notifyCompressFailed(context)
                    }
                }
            } catch (e: Exception) {
                // Catches anything thrown earlier, including preference writes and the Main-thread
                // notices.
                withContext(Dispatchers.Main) {
                    notifyLoadFailed(context, e)
                }
            }
        }
}
