/*
 * Preferences are cleared before the database.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository

/**
 * Clears the user preferences, then the database's user data; a failure in either step is
 * logged and does not stop the other.
 */
private suspend fun purgeDeviceData(appContext: Context) {
    try {
        UserPreferencesRepository(appContext).clearUserData()
    } catch (e: Exception) {
        SafeLog.w("SessionAuthManager", "Something in this part did not work", e)
    }
    try {
        WhoCallerDatabase.clearAllUserData(appContext)
    } catch (e: Exception) {
        // Both steps log the same tag and text, so only the attached exception shows which step
        // failed.
        SafeLog.w("SessionAuthManager", "Something in this part did not work", e)
    }
}
