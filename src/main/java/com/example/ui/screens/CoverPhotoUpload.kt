/*
 * Compresses a picked image to base64, uploads it as the cover photo under a normalized handle,
 * and stores the returned value in both the screen state and preferences. The uploading flag
 * brackets the whole operation, and each outcome shows its own step notice on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfilePhotoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadCoverPhoto(
    context: Context,
    uri: Uri,
    effectivePhone: String,
    userPrefs: UserPreferencesRepository,
    isUploadingCoverPhoto: MutableState<Boolean>,
    handleInput: MutableState<String>,
    defaultDerivedHandle: String,
    coverPhotoUrlInput: MutableState<String>
) {
    // Set before the try so the finally block clears it on every exit, including the early return
    // after a failed compression.
    isUploadingCoverPhoto.value = true
    try {
        val base64Data = ProfilePhotoHelper.compressToThumbnail(context, uri, 1280, 85)
        // A null result means compression failed, so the function stops before any network call.
        if (base64Data == null) {
            withContext(Dispatchers.Main) { CoverPhotoCompressFailedStep(context) }
            return
        }
        
        withContext(Dispatchers.Main) { CoverPhotoPreviewStep(context) }
        
        // For example, "  @Alice " becomes "alice".
        val trimmedHandle = handleInput.value.trim().removePrefix("@").lowercase()
        val effectiveHandle = if (trimmedHandle.isBlank()) defaultDerivedHandle else trimmedHandle
        
        val uploadResult = HostingerSyncService.uploadCoverPhoto(context, base64Data, effectiveHandle, effectivePhone)
        if (uploadResult.isSuccess) {
            // A success with a null or blank value keeps the current URL and preferences unchanged
            // but still shows the success step.
            val uploadedIdToUse = uploadResult.getOrNull() ?: ""
            if (uploadedIdToUse.isNotBlank()) {
                coverPhotoUrlInput.value = uploadedIdToUse
                // Save to preferences
                userPrefs.setUserProfileCoverPhotoUrl(uploadedIdToUse)
            }
            withContext(Dispatchers.Main) { CoverPhotoSuccessStep(context) }
        } else {
            withContext(Dispatchers.Main) { CoverPhotoUploadFailedStep(context, uploadResult) }
        }
    } catch (e: Exception) {
        // Any exception from compression, upload or saving ends here instead of reaching the
        // caller.
        withContext(Dispatchers.Main) { CoverPhotoErrorStep(context, e) }
    } finally {
        isUploadingCoverPhoto.value = false
    }
}
