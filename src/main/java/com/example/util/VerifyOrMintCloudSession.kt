/*
 * Makes sure the signed-in profile has a verified cloud session. It reuses the current token if
 * that token is already verified and usable; otherwise it mints a new one and verifies it.
 */
package com.example.util

import android.content.Context

private suspend fun verifyOrMintCloudSession(context: Context): Boolean {
    val profile = SessionAuthManager._currentUser.value ?: return false
    val existing = profile.authToken.trim()
    if (existing.startsWith("wc_auth_") &&
        SessionAuthManager.verifiedCloudSession == existing &&
        SessionAuthManager.sessionUsableAsIs(existing)
    ) return true

    // Makes at most two mint-and-verify attempts, and the first token that passes verification is
    // recorded.
    repeat(2) {
        val outcome = SessionAuthManager.mintCloudSession(context, profile)
        if (outcome.isOpened) {
            val token = outcome.token
            if (SessionAuthManager.verifyCloudSession(token)) {
                SessionAuthManager.verifiedCloudSession = token
                return true
            }
        }
    }

    // When both attempts fail, no token is left marked as verified.
    SessionAuthManager.verifiedCloudSession = null
    return false
}
