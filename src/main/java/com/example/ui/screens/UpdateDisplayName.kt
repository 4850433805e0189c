/*
 * Saves a new display name to preferences and copies it into the active session. It then starts a
 * background profile publish, tells the user, and closes the edit dialog. The publish gets
 * cleanName directly rather than a value read back from state.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.SessionAuthManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun updateDisplayName(
    userPrefs: UserPreferencesRepository,
    cleanName: String,
    context: Context,
    coroutineScope: CoroutineScope,
    authUser: State<SessionAuthManager.UserProfile?>,
    userProfilePhone: State<String>,
    userProfileHandle: State<String>,
    userProfileEmail: State<String>,
    userProfilePhotoUrl: State<String>,
    showEditDisplayNameDialog: MutableState<Boolean>
) {
    userPrefs.setUserProfileName(cleanName)
    val currentUser = SessionAuthManager.currentUser.value
    // An existing session is rewritten only when one exists. With no signed-in user, the name is
    // stored only in preferences.
    if (currentUser != null) {
        SessionAuthManager.saveSession(context, currentUser.copy(displayName = cleanName))
    }
    // The publish runs on the IO dispatcher inside the caller's scope and is not awaited. The
    // notification and dialog close therefore happen before it finishes, and its errors are only
    // logged inside publishSocialProfileFromSettings.
    coroutineScope.launch(Dispatchers.IO) {
        publishSocialProfileFromSettings(
            context, cleanName, authUser, userProfilePhone,
            userProfileHandle, userProfileEmail, userProfilePhotoUrl
        )
    }
    TronConsoleNotifier.notify(context, "✅ Display name updated to $cleanName")
    showEditDisplayNameDialog.value = false
}
