/*
 * Compresses a picked image into a 512-pixel, quality-85 thumbnail, saves it locally and shows
 * that copy at once, then uploads the same bytes. If the server returns a URL, it replaces the
 * local one. The caller's Compose states hold the busy flag, the photo URL and the handle, while
 * preferences keep the URL. User messages are posted on the main dispatcher.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfilePhotoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCreatorProfilePhoto(
    context: Context,
    uri: Uri,
    userPrefs: UserPreferencesRepository,
    isUploadingPhoto: MutableState<Boolean>,
    userPhotoUrl: MutableState<String>,
    profileHandle: MutableState<String>,
    defaultDerivedHandle: String,
    savedPhone: State<String>
) {
    // The busy flag is set before any work, and the finally block clears it on every exit,
    // including the early return and exceptions.
    isUploadingPhoto.value = true

    try {
        // Compress to a thumbnail
        val compressedBytes = ProfilePhotoHelper.compressToThumbnail(
            context = context,
            uri = uri,
            size = 512,
            quality = 85
        )

        if (compressedBytes == null) {
            withContext(Dispatchers.Main) {
                showCompressionFailed(context)
            }
            // Returning here still runs the finally block, so the busy flag is cleared and no
            // upload is attempted.
            return
        }

        // Save locally first
        val localFile = ProfilePhotoHelper.saveThumbnailLocally(context, compressedBytes)
        // A null file gives a blank URL, which leaves the current photo URL unchanged.
        val localUrl = localFile?.toURI()?.toString() ?: ""
        if (localUrl.isNotBlank()) {
            userPhotoUrl.value = localUrl
            userPrefs.setUserProfilePhotoUrl(localUrl)
        }

        withContext(Dispatchers.Main) {
            showUploadStarted(context)
        }

        // Upload to server
        val handle = profileHandle.value
            .trim()
            .removePrefix("@")
            .lowercase()
            .ifBlank { defaultDerivedHandle }
        val phone = savedPhone.value

        // The creator id is the normalized handle, so " @Alice " becomes "alice". A blank handle
        // falls back to defaultDerivedHandle.
        val result = HostingerSyncService.uploadProfilePhoto(
            context = context,
            thumbnailBytes = compressedBytes,
            creatorId = handle,
            phoneNumber = phone
        )

        // A failed result reports the error and keeps the local URL. A success with a blank URL
        // also keeps it.
        if (result.isSuccess) {
            val serverUrl = result.getOrNull() ?: ""
            if (serverUrl.isNotBlank()) {
                userPhotoUrl.value = serverUrl
                userPrefs.setUserProfilePhotoUrl(serverUrl)
            }
            withContext(Dispatchers.Main) {
                showUploadFinished(context)
            }
        } else {
            val error = result.exceptionOrNull()
            withContext(Dispatchers.Main) {
                showUploadException(context, (error as? Exception) ?: Exception(error))
            }
        }

    } catch (e: Exception) {
        // An exception from compression, saving or uploading is reported here, and the local URL
        // may already have been applied.
        withContext(Dispatchers.Main) {
            showUploadException(context, e)
        }
    } finally {
        isUploadingPhoto.value = false
    }
}
