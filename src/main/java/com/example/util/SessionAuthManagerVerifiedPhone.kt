/*
 * Each of these exits for phone verification clears the shared loading flag first, then reports
 * success or failure with a fixed message through onResult.
 */
package com.example.util

internal suspend fun verifiedPhoneInvalidNumber(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(false, "Invalid phone number")
}

internal suspend fun verifiedPhoneNotConfirmed(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(false, "We could not confirm this phone just now. Please try again.")
}

internal suspend fun verifiedPhoneSucceeded(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(true, "Verified successfully")
}

/**
 * The exception's localized message is passed on when present, otherwise a generic failure text.
 */
internal suspend fun verifiedPhoneFailed(exception: Exception, onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(false, exception.localizedMessage ?: "Verification failed")
}
