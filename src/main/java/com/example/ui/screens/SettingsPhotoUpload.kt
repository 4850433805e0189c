/*
 * Turns a picked image into a small JPEG, saves it locally and then uploads it. Each resulting URL
 * is written into the user preferences, so a non-blank remote URL replaces the local one. Every
 * outcome is reported on the main thread.
 */
package com.example.ui.screens

import com.example.ui.components.TronConsoleNotifier
import android.content.Context
import android.net.Uri
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfilePhotoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compress the picked URI into a thumbnail, save it locally, update the UI,
 * then upload it to the server. An upload failure leaves the locally cached
 * photo URL in place.
 */
internal suspend fun uploadSettingsPhoto(
    context: Context,
    uri: Uri,
    userPrefs: UserPreferencesRepository,
    userProfileHandle: androidx.compose.runtime.State<String>,
    userProfilePhone: androidx.compose.runtime.State<String>
) {
    try {
        val compressed = ProfilePhotoHelper.compressToThumbnail(
            context = context,
            uri = uri,
            maxDimension = 512,
            quality = 85
        )
        // A null result stops the work before any file is written, any preference is changed or
        // any upload starts.
        if (compressed == null) {
            withContext(Dispatchers.Main) {
                notifyCompressFailed(context)
            }
            return
        }

        val localFile = ProfilePhotoHelper.saveThumbnailLocally(context, compressed)
        // If the file could not be saved, this is an empty string, so the stored photo URL is left
        // unchanged.
        val localUri = localFile?.toURI()?.toString().orEmpty()
        if (localUri.isNotBlank()) {
            userPrefs.setUserProfilePhotoUrl(localUri)
        }

        withContext(Dispatchers.Main) {
            notifyThumbnailSaved(context)
        }

        // The handle is normalised before upload; for example " @Alice " becomes "alice".
        val handle = userProfileHandle.value
            .trim()
            .removePrefix("@")
            .lowercase()
        val phone = userProfilePhone.value
        val result = HostingerSyncService.uploadProfilePhoto(
            context = context,
            photoBytes = compressed,
            handle = handle,
            phone = phone
        )
        // Returning here also skips notifyUploaded, so the user only sees the failure
        // notice.
        if (result.isFailure) {
            withContext(Dispatchers.Main) {
                TronConsoleNotifier.notify(context, "Upload failed: ${result.exceptionOrNull()?.message}")
            }
            return
        }

        // A success that returns a blank string keeps the local URL as the stored photo.
        val remote = result.getOrNull().orEmpty()
        if (remote.isNotBlank()) {
            userPrefs.setUserProfilePhotoUrl(remote)
        }

        withContext(Dispatchers.Main) {
            notifyUploaded(context)
        }
    } catch (e: Exception) {
        // Any exception from compression, saving, preferences or the upload ends here, so nothing
        // propagates to the caller.
        withContext(Dispatchers.Main) {
            notifyLoadFailed(context, e)
        }
    }
}
