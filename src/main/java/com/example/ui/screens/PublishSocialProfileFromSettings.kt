/*
 * Reads the current profile fields from Compose state and publishes them as a social profile
 * through the sync service. Any exception is logged and swallowed, so callers never see a failure.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.example.data.api.HostingerSyncService
import com.example.util.SafeLog
import com.example.util.SessionAuthManager

suspend fun publishSocialProfileFromSettings(
    context: Context,
    cleanName: String,
    authUser: State<SessionAuthManager.UserProfile?>,
    userProfilePhone: State<String>,
    userProfileHandle: State<String>,
    userProfileEmail: State<String>,
    userProfilePhotoUrl: State<String>
) {
    try {
        // Uses the signed-in user's phone unless it is null or blank, and otherwise falls back to
        // the stored profile phone.
        val authPhone = authUser.value?.phoneNumber?.ifBlank { null } ?: userProfilePhone.value
        // Normalizes the handle, so " @Alice " becomes "alice".
        val handle = userProfileHandle.value.trim().removePrefix("@").lowercase()
        val email = userProfileEmail.value
        // Uses the default emoji when there is no signed-in user or no avatar emoji.
        val emoji = authUser.value?.avatarEmoji ?: "👤"
        val photoUrl = userProfilePhotoUrl.value
        // Every call from here sends an empty greeting, bio and link list and a null gender.
        HostingerSyncService.publishSocialProfile(
            context = context,
            handle = handle,
            displayName = cleanName,
            headline = "",
            bio = "",
            phone = authPhone,
            email = email,
            avatarEmoji = emoji,
            links = emptyList(),
            photoUrl = photoUrl
        )
    } catch (e: Exception) {
        SafeLog.w("SettingsScreen", "Something in this part did not work", e)
    }
}
