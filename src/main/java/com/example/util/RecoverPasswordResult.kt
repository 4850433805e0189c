package com.example.util

import com.example.util.SessionAuthManager._authLoading

/**
 * Clears the loading flag, then reports to onResult whether the recovery email was sent, naming
 * cleanEmail on success.
 */
private fun recoverPasswordResult(isSuccess: Boolean, onResult: (Boolean, String?) -> Unit, cleanEmail: String) {
    _authLoading.value = false
    if (isSuccess) {
        onResult(true, "Password recovery email sent to $cleanEmail from notifications@mail.example.")
    } else {
        onResult(false, "Failed to send reset email. Verify email address.")
    }
}
