/*
 * Signs a user in from a Google account: it builds a profile from the account fields, asks the
 * backend for a cloud session, then reports the outcome through onResult on the main dispatcher.
 * The shared loading flag is raised first and cleared on both the success and failure paths before
 * the callback runs.
 */
package com.example.util

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginWithGoogle(
    account: GoogleSignInAccount,
    context: Context,
    onResult: (Boolean, String) -> Unit
) {
    SessionAuthManager._authLoading.value = true
    try {
        val email = account.email ?: ""
        val displayName = account.displayName ?: email.substringBefore("@").ifBlank { "Google User" }
        val photoUrl = account.photoUrl?.toString() ?: ""
        // A missing ID token throws here, and its message becomes the failure text passed to
        // onResult.
        val idToken = account.idToken
            ?: error("Please sign in with Google again.")
        val googleId = account.id ?: email.hashCode().toString()

        // The phone comes from the first non-blank source: the current user, then "auth_phone",
        // then "user_profile_phone", otherwise empty.
        val existingPhone = SessionAuthManager._currentUser.value?.phoneNumber
            ?.takeIf { it.isNotBlank() }
            ?: ((SessionAuthManager.getSecurePrefs(context)).getString("auth_phone", "") ?: "")
                .takeIf { it.isNotBlank() }
            ?: (SecurePreferencesVault.getSensitivePrefs(context)).getString("user_profile_phone", "")
                ?.takeIf { it.isNotBlank() }
            ?: ""

        val user = SessionAuthManager.UserProfile(
            uid = "google_$googleId",
            phoneNumber = existingPhone,
            displayName = displayName,
            email = email,
            photoUrl = photoUrl,
            avatarUrl = "👤",
            isVerified = true,
            authToken = idToken,
            loginProvider = "GOOGLE"
        )
        val backendSession = SessionAuthManager.mintCloudSession(context, user)
        // Sign-in is only finished once the backend has opened a session.
        if (!backendSession.isOpened) {
            error("Please verify your number again to finish signing in.")
        }
        // This step is reached only after the backend session opened.
        SessionAuthManager.triggerCloudRestoreIfEmpty(context)
        withContext(Dispatchers.Main) {
            SessionAuthManager._authLoading.value = false
            onResult(true, "Signed in as $displayName")
        }
    } catch (exception: Exception) {
        // Every exception above lands here, including both error() calls.
        SafeLog.e("SessionAuthManager", "Google 1-Tap login failed", exception)
        withContext(Dispatchers.Main) {
            SessionAuthManager._authLoading.value = false
            onResult(false, exception.localizedMessage ?: "Google Sign-In failed")
        }
    }
}
