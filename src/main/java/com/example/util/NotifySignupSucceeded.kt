/*
 * Ends a sign-up attempt as successful, clearing the shared loading flag before the callback runs.
 */
package com.example.util

fun notifySignupSucceeded(onResult: (Boolean, String) -> Unit) {
                                SessionAuthManager._authLoading.value = false
                                onResult(true, "✅ Account created successfully!")
}
