/*
 * Completes phone sign-in after verification. It strips the number to digits and plus signs, then
 * either mints a cloud session from the verification token or, when accountNotFound is set, opens
 * a new account. An outcome that opened no session becomes an exception, so every later failure
 * reaches the one catch and is reported with its message. On success, a profile still holding a
 * placeholder name or email is saved again as a new account, and a cloud restore is triggered.
 * Every exit reports through onResult on Dispatchers.Main.
 */
package com.example.util

import android.content.Context
import com.example.util.SessionAuthManager.UserProfile
import com.example.util.SessionAuthManager._authLoading
import com.example.util.SessionAuthManager._currentUser
import com.example.util.SessionAuthManager.isRealProfileEmail
import com.example.util.SessionAuthManager.isRealProfileName
import com.example.util.SessionAuthManager.messageForAFailedSignUp
import com.example.util.SessionAuthManager.mintCloudSession
import com.example.util.SessionAuthManager.openAccountForANumberNobodyHolds
import com.example.util.SessionAuthManager.saveSession
import com.example.util.SessionAuthManager.triggerCloudRestoreIfEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finishes sign-in once the phone number is verified: a number with an account gets a cloud
 * session minted from its verification token, a number without one gets a new account opened.
 * The result is reported to [onResult] on the main thread.
 */
internal suspend fun loginWithVerifiedPhone(
    phoneNumber: String,
    email: String,
    verificationToken: String,
    accountNotFound: Boolean,
    context: Context,
    displayName: String,
    knownAccount: Boolean,
    onResult: (Boolean, String?) -> Unit,
) {
    _authLoading.value = true
    try {
        // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes "+15550102000", 12
        // characters.
        val clean = phoneNumber.replace(Regex("[^\\d+]"), "")
        // The check runs on the cleaned form, so "555-12" becomes "55512", only 5 characters, and
        // is rejected.
        if (clean.length < 7) {
            withContext(Dispatchers.Main) { onResult(false, "The number seems too short. Please try again.") }
            return
        }

        // Without a given address, fall back to the signed-in profile's email.
        val typedEmail = email.ifBlank {
            // With no signed-in profile either, the email stays an empty string.
            _currentUser.value?.email ?: ""
        }
        // Trimming makes a whitespace-only token count as blank in the check below.
        val verificationToken = verificationToken.trim()

        // A returning number proves who it is with the token; a new one gets an account opened.
        val outcome =
            if (!accountNotFound) {
                // A missing token stops here, before any session call is made.
                if (verificationToken.isBlank()) {
                    withContext(Dispatchers.Main) { onResult(false, "Couldn't confirm the number. Please verify again.") }
                    return
                }
                // Built from digits only, so "+15550102000" gives "uid_15550102000", and the same
                // number always maps to the same uid.
                val tempUid = "uid_" + clean.replace(Regex("[^0-9]"), "")
                mintCloudSession(
                    context,
                    UserProfile(
                        uid = tempUid,
                        phoneNumber = clean,
                        displayName = displayName.ifBlank { PhoneNumberNormalizer.formatDisplay(clean) },
                        email = typedEmail,
                        isVerified = true,
                        authToken = verificationToken,
                        loginProvider = "DEVICE_SESSION",
                        isNewAccount = !knownAccount,
                    )
                )
            } else {
                openAccountForANumberNobodyHolds(context, clean, displayName, typedEmail)
            }

        // A sign-up failure gets a message derived from the outcome, while a failed sign-in always
        // asks the user to verify again.
        if (!outcome.isOpened) {
            val reason = if (accountNotFound) {
                messageForAFailedSignUp(outcome)
            } else {
                "Please verify your number again to finish signing in."
            }
            throw IllegalStateException(reason)
        }

        // A profile that still holds a placeholder name or email is still a new signup.
        val liveSession = _currentUser.value
        // The flag is only set and saved when it is not already set, so an already-new profile is
        // not written twice.
        if (liveSession != null
            && (!isRealProfileName(liveSession.displayName, liveSession.phoneNumber) ||
                !isRealProfileEmail(liveSession.email))
            && !liveSession.isNewAccount
        ) {
            SafeLog.i("SessionAuthManager", "The master still holds a placeholder for this number, so it is still a new signup")
            saveSession(context, liveSession.copy(isNewAccount = true))
        }

        // This is reached only after a session opened.
        triggerCloudRestoreIfEmpty(context)
        withContext(Dispatchers.Main) {
            onResult(true, "Login via OTP successful. Phone verified.")
        }
    } catch (e: Exception) {
        // This also catches the exception thrown above for an unopened outcome, so its reason
        // becomes the callback message.
        SafeLog.e("SessionAuthManager", "Phone verification failed", e)
        withContext(Dispatchers.Main) {
            onResult(false, e.localizedMessage ?: "Phone verification failed")
        }
    }
}
