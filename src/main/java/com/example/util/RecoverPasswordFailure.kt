package com.example.util

import com.example.util.SessionAuthManager._authLoading

/**
 * Clears the loading flag, then reports failure with the exception's message or a connection-error
 * fallback.
 */
private fun recoverPasswordFailure(onResult: (Boolean, String?) -> Unit, e: Exception) {
    _authLoading.value = false
    onResult(false, e.localizedMessage ?: "Connection error")
}
