/*
 * Ends a sign-up attempt as failed, clearing the shared loading flag first.
 */
package com.example.util

fun notifySignupTokenMissing(onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = false
    onResult(false, "Registration server did not return a valid session token.")
}
