package com.example.util

/**
 * Clears the loading flag and reports a fixed invalid-email failure.
 */
internal fun reportInvalidEmail(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(false, "Please enter a valid email address.")
}
