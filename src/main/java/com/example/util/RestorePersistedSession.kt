/*
 * Loads the persisted session from encrypted preferences. If that storage fails, it marks the user
 * as signed out and the session as resolved instead of falling back to plaintext storage.
 */
package com.example.util

import android.content.Context

private fun restorePersistedSession(context: Context) {
    try {
        val safeContext = context.applicationContext
        val prefs = SessionAuthManager.getSecurePrefs(safeContext)
        SessionAuthManager.loadPersistedSession(safeContext, prefs)
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Encrypted session storage unavailable; refusing plaintext auth fallback", e)
        SessionAuthManager._currentUser.value = null
        SessionAuthManager._isAuthenticated.value = false
        SessionAuthManager._sessionResolved.value = true
    }
}
