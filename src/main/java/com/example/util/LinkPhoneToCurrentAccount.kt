/*
 * Cleans up a phone number, attaches it to the signed-in profile or builds a new profile keyed by
 * that number, then saves it locally and syncs it to the cloud. Numbers shorter than seven
 * characters are rejected early. Every outcome, whether invalid format, success or an exception,
 * is reported through onResult on the main thread.
 */
package com.example.util

import android.content.Context
import com.example.util.SessionAuthManager.UserProfile
import com.example.util.SessionAuthManager._currentUser
import com.example.util.SessionAuthManager.saveSession
import com.example.util.SessionAuthManager.syncCloudSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Links the given phone number to the current user account, or creates a phone-linked profile, and saves the session. */
internal suspend fun linkPhoneToCurrentAccount(phoneNumber: String, context: Context, onResult: (Boolean, String) -> Unit) {
    try {
        // Keeps only digits and plus signs, so "+1 (555) 123-4567" becomes "+15551234567".
        val cleanPhone = phoneNumber.replace(Regex("[^\\d+]"), "")
        // The length counts the plus sign, so "+123456" passes.
        if (cleanPhone.length < 7) {
            withContext(Dispatchers.Main) { reportInvalidPhoneFormat(onResult) }
            return
        }

        val existing = _currentUser.value
        val profile: UserProfile
        // An existing session keeps its uid and other fields and only takes the new number;
        // otherwise the uid is built from digits alone, so "+15551234567" gives "uid_15551234567".
        if (existing != null) {
            // Update the existing account with the phone number
            profile = existing.copy(
                phoneNumber = cleanPhone
            )
        } else {
            // No existing session, create a fresh profile
            val uid = "uid_" + cleanPhone.replace(Regex("[^0-9]"), "")
            val formatted = PhoneNumberNormalizer.formatDisplay(cleanPhone)
            profile = UserProfile(
                uid = uid,
                phoneNumber = cleanPhone,
                displayName = formatted,
                isProfileComplete = true,
                loginProvider = "PHONE_LINKED"
            )
        }
        // If saving or syncing throws, the catch below reports failure instead of the success
        // callback.
        saveSession(context, profile)
        syncCloudSession(context, profile)
        withContext(Dispatchers.Main) { reportPhoneLinked(onResult, profile) }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Failed linking phone to account", e)
        withContext(Dispatchers.Main) { reportLinkFailure(onResult, e) }
    }
}
