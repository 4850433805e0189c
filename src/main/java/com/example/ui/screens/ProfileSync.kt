/*
 * Merges the signed-in user's social profile from the server into on-screen form fields and saved
 * preferences after a suspend fetch keyed by phone, email and current handle. Each server field is
 * written only under its own rule, mostly when the local field is still blank or holds a default.
 * Every accepted value goes first to its Compose state on the main thread and then to the
 * preferences repository. Contact visibility toggles are mirrored last, and only when the server
 * reports them.
 */
package com.example.ui.screens

import androidx.compose.runtime.State
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.data.repository.UserPreferencesRepository
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper to sync profile from server.
 */
internal suspend fun syncProfileFromServer(
    context: android.content.Context,
    effectivePhone: String,
    userPrefs: UserPreferencesRepository,
    visibilityRepo: SocialProfileVisibilityRepository,
    authUser: State<SessionAuthManager.UserProfile?>,
    savedHandle: State<String>,
    handleInput: androidx.compose.runtime.MutableState<String>,
    emailInput: androidx.compose.runtime.MutableState<String>,
    nameInput: androidx.compose.runtime.MutableState<String>,
    bioInput: androidx.compose.runtime.MutableState<String>,
    photoUrlInput: androidx.compose.runtime.MutableState<String>,
    coverPhotoUrlInput: androidx.compose.runtime.MutableState<String>,
    businessInput: androidx.compose.runtime.MutableState<String>,
    avatarInput: androidx.compose.runtime.MutableState<String>
) {
    // A null session user sends an empty email to the fetch.
    val user = authUser.value
    val serverResult = com.example.data.api.HostingerSyncService.fetchMySocialProfile(
        context = context,
        phone = effectivePhone,
        email = user?.email ?: "",
        handle = savedHandle.value
    )
    // On a failed fetch the function returns with no field or preference changed.
    val server = serverResult.getOrNull() ?: return

    val h = server.handle
    val isDigitsOnly = h.all { it.isDigit() }
    // Counts digits anywhere in the handle: "5551234567" is digits only and "bob12345678" has 8
    // digits, so both are rejected, while "bob_99" has 2 and is kept; the literal "user" is also
    // rejected.
    val digitCount = h.replace(Regex("[^0-9]"), "").length
    // Handles that look like phone numbers are not taken over.
    if (h.isNotBlank() && !(isDigitsOnly || digitCount >= 7) && h != "user") {
        // The Compose state is set on Main, and the preference write after it runs in the caller's
        // context.
        withContext(Dispatchers.Main) {
            handleInput.value = server.handle
        }
        userPrefs.setUserProfileHandle(h)
    }
    // Fills the email only into an empty field and skips anything starting with "guest@" or
    // lacking "@".
    if (server.email.isNotBlank() &&
        emailInput.value.isBlank() &&
        !server.email.startsWith("guest@", ignoreCase = true) &&
        server.email.contains("@")
    ) {
        withContext(Dispatchers.Main) {
            emailInput.value = server.email
        }
        userPrefs.setUserProfileEmail(server.email)
        // Once a server email is adopted, the email is also marked locked.
        userPrefs.setUserEmailLocked(true)
    }
    // Replaces the name when it is blank or still equals the placeholder literal.
    if (server.displayName.isNotBlank() && (nameInput.value.isBlank() || nameInput.value == "Device Owner")) {
        withContext(Dispatchers.Main) {
            nameInput.value = server.displayName
        }
        userPrefs.setUserProfileName(server.displayName)
    }
    // Bio, photo and cover photo only fill blank fields and never overwrite local edits.
    if (server.bio.isNotBlank() && bioInput.value.isBlank()) {
        withContext(Dispatchers.Main) {
            bioInput.value = server.bio
        }
        userPrefs.setUserProfileBio(server.bio)
    }
    if (server.photoUrl.isNotBlank() && photoUrlInput.value.isBlank()) {
        withContext(Dispatchers.Main) {
            photoUrlInput.value = server.photoUrl
        }
        userPrefs.setUserProfilePhotoUrl(server.photoUrl)
    }
    if (server.coverPhotoUrl.isNotBlank() && coverPhotoUrlInput.value.isBlank()) {
        withContext(Dispatchers.Main) {
            coverPhotoUrlInput.value = server.coverPhotoUrl
        }
        userPrefs.setUserProfileCoverPhotoUrl(server.coverPhotoUrl)
    }
    // The server headline is stored as the business field.
    if (server.headline.isNotBlank() && businessInput.value.isBlank()) {
        withContext(Dispatchers.Main) {
            businessInput.value = server.headline
        }
        userPrefs.setUserProfileBusiness(server.headline)
    }
    // The avatar is replaced only while it still equals the fixed default string compared here.
    if (server.avatarEmoji.isNotBlank() && avatarInput.value == "\uD83D\uDC64") {
        withContext(Dispatchers.Main) {
            avatarInput.value = server.avatarEmoji
        }
        userPrefs.setUserProfileAvatar(server.avatarEmoji)
    }
    // Keep privacy toggles aligned with the server.
    if (!server.knowsVisibilityFlags) return
    // Each boolean maps to PUBLIC when true, otherwise PRIVATE.
    visibilityRepo.setEmailVisibility(
        if (server.isEmailPublic) com.example.data.repository.SocialContactVisibility.PUBLIC
        else com.example.data.repository.SocialContactVisibility.PRIVATE
    )
    visibilityRepo.setPhoneVisibility(
        if (server.isPhonePublic) com.example.data.repository.SocialContactVisibility.PUBLIC
        else com.example.data.repository.SocialContactVisibility.PRIVATE
    )
}
