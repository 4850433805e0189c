package com.example.util

/**
 * Clears the loading flag and reports success, naming the cleaned phone.
 */
internal fun reportEmailBound(onResult: (Boolean, String) -> Unit, cleanPhone: String) {
    SessionAuthManager._authLoading.value = false
    onResult(true, "✅ Email permanently linked to $cleanPhone")
}
