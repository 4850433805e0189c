package com.example.util

/**
 * Clears the loading flag and reports a fixed profile-completed success.
 */
internal fun reportProfileCompleted(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(true, "Profile completed successfully")
}
