package com.example.util

/**
 * Clears the loading flag and passes the caller's error message to onResult.
 */
internal fun reportCompleteFailure(
    onResult: (Boolean, String) -> Unit,
    errorMessage: String,
) {
    SessionAuthManager._authLoading.value = false
    onResult(false, errorMessage)
}
