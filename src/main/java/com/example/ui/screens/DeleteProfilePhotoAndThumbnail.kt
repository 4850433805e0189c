/*
 * Clears the saved profile photo URL and the locally cached thumbnail, then asks the sync service
 * to delete the remote photo for the current handle and phone.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfilePhotoHelper
import com.example.util.SessionAuthManager

suspend fun deleteProfilePhotoAndThumbnail(
    userPrefs: UserPreferencesRepository,
    context: Context,
    currentAuthUser: State<SessionAuthManager.UserProfile?>,
    userProfilePhone: State<String>,
    userProfileHandle: State<String>,
) {
    userPrefs.setUserProfilePhotoUrl("")
    ProfilePhotoHelper.deleteLocalThumbnail(context)
    // Uses the signed-in user's phone unless it is null or blank, and otherwise falls back to the
    // stored profile phone.
    val authPhone = currentAuthUser.value?.phoneNumber?.ifBlank { null } ?: userProfilePhone.value
    val handle = userProfileHandle.value
    HostingerSyncService.deleteProfilePhoto(context, handle, authPhone)
}
