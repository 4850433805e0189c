/*
 * Runs one cover-photo change from start to end. It compresses the picked image, uploads the bytes
 * tagged with a handle and a phone number, then writes the returned URL to both the UI state and
 * stored preferences. The uploading flag is raised before any work and cleared in finally, so
 * early returns and exceptions both reset it. Every user-facing message is posted on the main
 * dispatcher.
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

/**
 * Compresses the picked cover photo, uploads it and stores the returned URL.
 */
private class CoverPhotoUploadTask(
    private val context: Context,
    private val uri: Uri,
    private val userPrefs: UserPreferencesRepository,
    private val isUploadingCoverPhotoState: MutableState<Boolean>,
    private val profileHandleState: MutableState<String>,
    private val defaultDerivedHandle: String,
    private val savedPhoneState: State<String>,
    private val userCoverPhotoUrlState: MutableState<String>
) {
    suspend fun run() {
        isUploadingCoverPhotoState.value = true
        try {
            // A null result means the image could not be turned into upload bytes.
            val compressed = ProfilePhotoHelper.compressToThumbnail(
                context = context,
                uri = uri,
                maxDim = 1280,
                quality = 85
            )
            if (compressed != null) {
                withContext(Dispatchers.Main) {
                    showThumbnailReady(context)
                }
            } else {
                withContext(Dispatchers.Main) {
                    showThumbnailFailed(context)
                }
                // Stops before any upload; the finally block still clears the uploading flag.
                return
            }

            // Normalises the shown handle: "  @Alice " becomes "alice". A blank result falls back
            // to the derived default handle.
            val currentDisplayHandle = profileHandleState.value.trim().removePrefix("@").lowercase()
            val handleParam = currentDisplayHandle.ifBlank { defaultDerivedHandle }
            val phoneParam = savedPhoneState.value

            val uploadResult = HostingerSyncService.uploadCoverPhoto(
                context = context,
                imageBytes = compressed,
                handle = handleParam,
                phone = phoneParam
            )
            // On failure, the result itself goes to the message, and neither state nor preferences
            // change.
            if (uploadResult.isFailure) {
                withContext(Dispatchers.Main) {
                    showUploadFailed(context, uploadResult)
                }
                return
            }
            val returnedUrl = uploadResult.getOrElse { "" }

            // A blank URL leaves the previous cover URL in place, yet the upload is still reported
            // as done.
            if (returnedUrl.isNotBlank()) {
                userCoverPhotoUrlState.value = returnedUrl
                userPrefs.setUserProfileCoverPhotoUrl(returnedUrl)
            }

            withContext(Dispatchers.Main) {
                showUploadDone(context)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                CoverPhotoLoadFailureNotifier(context, e).invoke()
            }
        } finally {
            isUploadingCoverPhotoState.value = false
        }
    }
}
