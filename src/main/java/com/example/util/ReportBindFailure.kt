package com.example.util

/**
 * Clears the loading flag and reports failure with the localized message, or a fixed fallback.
 */
internal fun reportBindFailure(onResult: (Boolean, String) -> Unit, e: Exception) {
    SessionAuthManager._authLoading.value = false
    onResult(false, e.localizedMessage ?: "Could not securely bind email")
}
