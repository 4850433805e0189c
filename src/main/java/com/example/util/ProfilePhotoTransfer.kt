package com.example.util

/** Network policy for profile-photo URLs. */
object ProfilePhotoTransfer {
    fun isSecureRemoteAddress(url: String): Boolean = url.trim().startsWith("https://", ignoreCase = true)
}
