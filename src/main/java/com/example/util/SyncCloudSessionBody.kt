/*
 * Opens a cloud session for the profile and keeps its token in verifiedCloudSession only when the
 * session opened and verifyCloudSession accepts it, otherwise null. Exceptions are logged and
 * leave the field unchanged.
 */
package com.example.util

import android.content.Context

suspend fun SessionAuthManager.syncCloudSession(context: Context, profile: UserProfile) {
    try {
        val outcome = mintCloudSession(context, profile)
        val token = outcome.token
        val verified = if (outcome.isOpened && verifyCloudSession(token)) token else null
        verifiedCloudSession = verified
        SafeLog.i("SessionAuthManager", "Cloud session synced (master-verified: ${verifiedCloudSession != null})")
    } catch (e: Exception) {
        SafeLog.w("SessionAuthManager", "Cloud session sync deferred (offline resilience): ${e.message}")
    }
}
