/*
 * Reports success, naming the profile's email, or "account" when the email is blank.
 */
package com.example.util

internal fun reportPhoneLinked(onResult: ((Boolean, String) -> Unit)?, updated: SessionAuthManager.UserProfile) {
    onResult?.invoke(true, "Phone number successfully linked to ${updated.email.ifBlank { "account" }}")
}
